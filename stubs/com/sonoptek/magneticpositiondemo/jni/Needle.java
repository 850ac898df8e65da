// Stand-in for the probe maker's native magnetic needle-positioning library, which no registry serves.
// detect does the library's computation: it fits the needle's straight line to the sensor's points.
// The magnetic sensor itself is a device: calibrate, setBodyPart, v and z only keep what they are given,
// and a calibration reports done at once.
package com.sonoptek.magneticpositiondemo.jni;

import geometry.Vector3;

import java.util.List;

public final class Needle
{
    /** Whether the probe reads the magnetic sensor (set from its MAGNETIC_READ setting). */
    public static boolean z;

    private static byte[] calibration;
    private static int bodyPart = -1;

    private Needle() {}

    public interface CalibrationListener
    {
        void onCalibrated();
    }

    /** The needle as a segment in the image plane's space (mm): start at the first samples' end. */
    public static class Result
    {
        public Vector3 start;
        public Vector3 end;
    }

    /** Starts a calibration of the sensor; the listener, if any, hears when it is done. */
    public static void calibrate(CalibrationListener listener)
    {
        calibration = null;
        if (listener != null)
            listener.onCalibrated();
    }

    /** The needle procedure (body.BodyParts code). */
    public static void setBodyPart(int code)
    {
        bodyPart = code;
    }

    /** Calibration data as the probe reports it. */
    public static void v(byte[] data)
    {
        calibration = data;
    }

    /**
     * The least-squares line through the points of the samples, (x, y, z) triples, from the first
     * point's projection to the last one's. Null with fewer than two distinct points.
     */
    public static Result detect(List<Double> samples)
    {
        int n = samples.size() / 3;
        if (n < 2)
            return null;
        double[] c = new double[3];
        for (int i = 0; i < n * 3; i++)
            c[i % 3] += samples.get(i) / n;
        double[][] m = new double[3][3];
        for (int p = 0; p < n; p++) {
            for (int a = 0; a < 3; a++)
                for (int b = 0; b < 3; b++)
                    m[a][b] += (samples.get(p * 3 + a) - c[a]) * (samples.get(p * 3 + b) - c[b]);
        }
        // the principal axis by power iteration, started along the first-to-last chord
        double[] d = new double[3];
        for (int a = 0; a < 3; a++)
            d[a] = samples.get((n - 1) * 3 + a) - samples.get(a) + 1e-9 * (a + 1);
        for (int it = 0; it < 100; it++) {
            double[] e = new double[3];
            for (int a = 0; a < 3; a++)
                e[a] = m[a][0] * d[0] + m[a][1] * d[1] + m[a][2] * d[2];
            double len = Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2]);
            if (len == 0)
                return null;
            d = new double[] {e[0] / len, e[1] / len, e[2] / len};
        }
        Result r = new Result();
        r.start = along(c, d, samples, 0);
        r.end = along(c, d, samples, n - 1);
        return r;
    }

    private static Vector3 along(double[] c, double[] d, List<Double> samples, int p)
    {
        double t = 0;
        for (int a = 0; a < 3; a++)
            t += (samples.get(p * 3 + a) - c[a]) * d[a];
        return new Vector3(c[0] + t * d[0], c[1] + t * d[1], c[2] + t * d[2]);
    }
}
