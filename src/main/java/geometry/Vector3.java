package geometry;

/** A point or direction in the probe's space: x across the image, y out of its plane, z in depth (mm). */
public class Vector3 {
    public double x;
    public double y;
    public double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
