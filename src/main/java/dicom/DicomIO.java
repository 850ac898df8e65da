package dicom;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;

/**
 * Little-endian DICOM element encoding (PS3.5 section 7), explicit or implicit VR, shared by the file
 * writer and the network client. Values are written with defined lengths.
 */
class DicomIO {

    static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    /** This program's implementation class UID, sent in file meta information and association requests. */
    static final String IMPLEMENTATION_UID = "2.25.302583720813049628403711282813795812231";

    private static final String LONG_VRS = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";

    /** Writes one element; value must already have an even length (see text/us/ul/item). */
    static void put(ByteArrayOutputStream out, int tag, String vr, byte[] value, boolean explicit) {
        short16(out, tag >>> 16);
        short16(out, tag);
        if (!explicit) {
            int32(out, value.length);
        } else if (LONG_VRS.contains(vr)) {
            out.write(vr.charAt(0));
            out.write(vr.charAt(1));
            short16(out, 0);
            int32(out, value.length);
        } else {
            out.write(vr.charAt(0));
            out.write(vr.charAt(1));
            short16(out, value.length);
        }
        out.write(value, 0, value.length);
    }

    /** Text padded to an even length: UIDs with a NUL, other text with a space. */
    static byte[] text(String s, String vr) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        if (b.length % 2 == 0)
            return b;
        byte[] padded = new byte[b.length + 1];
        System.arraycopy(b, 0, padded, 0, b.length);
        padded[b.length] = (byte) ("UI".equals(vr) ? 0 : ' ');
        return padded;
    }

    static byte[] us(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static byte[] ul(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** One sequence item (FFFE,E000) holding the encoded elements of a data set. */
    static byte[] item(ByteArrayOutputStream content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, 0xFFFE);
        short16(out, 0xE000);
        int32(out, content.size());
        out.write(content.toByteArray(), 0, content.size());
        return out.toByteArray();
    }

    /**
     * Reads elements from b[pos..end) into attrs and returns the position after them. Reading stops early
     * after an item delimiter (FFFE,E00D). With implicit VR a sequence is recognised by its undefined
     * length or by a value that starts with an item tag.
     */
    static int read(byte[] b, int pos, int end, boolean explicit, Attributes attrs) {
        while (pos + 8 <= end) {
            int tag = u16(b, pos) << 16 | u16(b, pos + 2);
            if (tag == 0xFFFEE00D)
                return pos + 8;
            String vr = null;
            long len;
            if (explicit && (tag >>> 16) != 0xFFFE) {
                vr = new String(b, pos + 4, 2, StandardCharsets.US_ASCII);
                if (LONG_VRS.contains(vr)) {
                    len = u32(b, pos + 8);
                    pos += 12;
                } else {
                    len = u16(b, pos + 6);
                    pos += 8;
                }
            } else {
                len = u32(b, pos + 4);
                pos += 8;
            }
            boolean undefined = len == 0xFFFFFFFFL;
            if ("SQ".equals(vr) || vr == null && (undefined || len >= 8 && u16(b, pos) == 0xFFFE && u16(b, pos + 2) == 0xE000)) {
                pos = readSequence(b, pos, undefined ? end : pos + (int) len, undefined, explicit, attrs.newSequence(tag, 1));
            } else {
                int n = (int) Math.min(len, end - pos);
                byte[] value = new byte[n];
                System.arraycopy(b, pos, value, 0, n);
                attrs.setBytes(tag, value);
                pos += n;
            }
        }
        return pos;
    }

    private static int readSequence(byte[] b, int pos, int end, boolean undefined, boolean explicit, Sequence seq) {
        while (pos + 8 <= end) {
            int tag = u16(b, pos) << 16 | u16(b, pos + 2);
            long len = u32(b, pos + 4);
            pos += 8;
            if (tag == 0xFFFEE0DD)
                break;
            Attributes item = new Attributes();
            seq.add(item);
            if (len == 0xFFFFFFFFL) {
                pos = read(b, pos, end, explicit, item);
            } else {
                read(b, pos, pos + (int) len, explicit, item);
                pos += (int) len;
            }
        }
        return undefined ? pos : Math.max(pos, end);
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static long u32(byte[] b, int i) {
        return (u16(b, i) | (long) u16(b, i + 2) << 16);
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        short16(out, v);
        short16(out, v >> 16);
    }
}
