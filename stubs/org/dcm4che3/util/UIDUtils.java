// Stand-in for dcm4che's org.dcm4che3.util.UIDUtils (dcm4che is not served by a registry here):
// the one member the project calls, createUID, made from a random UUID as DICOM PS3.5 B.2 describes ("2.25." + the UUID as an integer).
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class UIDUtils
{
    private UIDUtils() {}

    public static String createUID()
    {
        UUID uuid = UUID.randomUUID();
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        return "2.25." + new BigInteger(1, bytes);
    }
}
