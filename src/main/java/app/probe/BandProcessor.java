package app.probe;

/**
 * Compounds the B frames of one zoom band (MultiBandProcessor): the probe sends frames steered to -a, 0 and +a
 * degrees, and each output blends the latest unsteered frame with the latest steered pair through a
 * ScanConverter for that steering. With biopsy enhancement the frame is also sheared to the needle angle and
 * the needle's band laid over it.
 */
class BandProcessor {
    final int lines;
    final int points;
    final float radius;
    final float span;
    final float spacing;
    final float startDepth;
    ScanConverter converter;
    float converterSteer = Float.NaN;
    byte[] center;
    byte[] forward;
    byte[] backward;

    /**
     * lines x points frames of a probe of that radius (mm) and angular span (radians), sampled every spacing mm
     * from startDepth mm.
     */
    BandProcessor(int lines, int points, float radius, float span, float sampleRate, float spacing, float apertureRatio,
                  float startDepth, boolean dual) {
        this.lines = lines;
        this.points = points;
        this.radius = radius;
        this.span = span;
        this.spacing = spacing;
        this.startDepth = startDepth;
    }

    BandProcessor(int lines, int points, float radius, float span, float sampleRate, float spacing, float apertureRatio) {
        this(lines, points, radius, span, sampleRate, spacing, apertureRatio, 0, false);
    }

    ScanConverter converterFor(float steer) {
        if (converter == null || converterSteer != Math.abs(steer)) {
            converterSteer = Math.abs(steer);
            float pitch = lines > 1 ? radius * span / (lines - 1) : 1;
            converter = new ScanConverter(lines, points, radius, span, -span / 2 + Math.toRadians(converterSteer),
                    spacing, startDepth, pitch);
        }
        return converter;
    }

    /**
     * Keeps the frame as the latest of its steering.
     */
    void update(byte[] data, float steer) {
        if (data == null || data.length < lines * points) {
            return;
        }
        if (steer > 0) {
            forward = data.clone();
        } else if (steer < 0) {
            backward = data.clone();
        } else {
            center = data.clone();
        }
    }

    /**
     * The compound of this frame with the latest frames of the other steerings, or the frame itself until all
     * three have come.
     */
    byte[] apply(byte[] data, float steer) {
        update(data, steer);
        if (center == null || forward == null || backward == null || steer == 0 && converter == null) {
            return data;
        }
        // The converter reuses its output buffer, so each frame gets its own copy.
        return converterFor(steer == 0 ? converterSteer : steer).bilinearInterpolate(forward, center, backward).clone();
    }

    byte[] applyWithFlags(byte[] data, float steer, boolean compound, boolean biopsy, float angle, float lineOffset) {
        byte[] out = compound ? apply(data, steer) : data;
        if (!biopsy || out == null || out.length < lines * points) {
            return out;
        }
        ScanConverter c = converterFor(steer);
        c.rotateFrame(out, angle);
        c.updateOverlay(lineOffset, (int) angle);
        return c.blendOverlay(out).clone();
    }
}
