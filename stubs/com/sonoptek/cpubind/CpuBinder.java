// Stand-in for the probe maker's native CPU-affinity library (libcpubind), which no registry serves.
// On the JVM there is no big.LITTLE core to pin a socket thread to, so binding leaves the thread where it is.
package com.sonoptek.cpubind;

public final class CpuBinder
{
    private CpuBinder() {}

    /** Asks to run the calling thread on a big core; here the scheduler keeps its choice. */
    public static void bindToBigCore() {}
}
