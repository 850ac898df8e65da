package imaging;

import android.graphics.PointF;

/**
 * Where a view draws its image: the image's space in mm (x across, 0 at the middle of the probe's face;
 * y in depth, 0 at the face's middle) onto view pixels. scale is mm per pixel, origin the pixel of (0, 0).
 */
public class ImageTransform {
    private float scale = 1f;
    private float originX;
    private float originY;

    public void set(float scale, float originX, float originY) {
        this.scale = scale;
        this.originX = originX;
        this.originY = originY;
    }

    /** mm per view pixel. */
    public float getScale() {
        return scale;
    }

    /** The view pixel of a point of the image (mm). */
    public PointF mapPoint(PointF mm) {
        return new PointF(originX + mm.x / scale, originY + mm.y / scale);
    }
}
