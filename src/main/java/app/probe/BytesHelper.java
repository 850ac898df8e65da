package app.probe;

class BytesHelper {
    public static final BytesHelper INSTANCE = new BytesHelper();
    FloatIntMapper callback;

    protected byte[] concatBytes(byte[] a, byte[] b) {
        // Joins both arrays; if either is null or empty, the other is returned as is
        if (b != null && b.length > 0) {
            if (a != null && a.length > 0) {
                byte[] result = new byte[a.length + b.length];
                System.arraycopy(a, 0, result, 0, a.length);
                System.arraycopy(b, 0, result, a.length, b.length);
                return result;
            }
            // Returned without copying, so writes into the result change b.
            return b;
        }
        // Also reached when both are null or empty; a is then returned, possibly null.
        return a;
    }

    byte[] fetchBytes(UltrasoundDevice device, String key) {
        return null;
    }

    void notifyChange(boolean isBefore, int position) {
    }
}
