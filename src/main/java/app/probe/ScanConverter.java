/*
 * Resamples byte frames of rows by columns through lookup tables built from a curved geometry,
 * then shears them and draws a fading overlay band. The constructor fills forwardRays and
 * backRays, which give each pixel a source cell with fractions in 1/256. bilinearInterpolate
 * blends the depth pixel with a forward sample from frame and a backward sample from lastframe
 * into output. rotateFrame shears a frame into rotated, updateOverlay draws into markers, and
 * blendOverlay reads both as the last of those calls left them to fill shaded. Each method returns
 * the same reused buffer, so a caller must copy a result it keeps past the next call.
 */
package app.probe;

public class ScanConverter {

    /**
     * One precomputed source sample: row and column are the top-left cell of a 2x2 neighbourhood,
     * rowFraction and columnFraction (0 to 256) are the shares of that top row and left column,
     * and weight is the sample's share against the current pixel.
     */
    protected class RaySample {
        boolean valid;
        short column;
        short row;
        short weight;

        short rowFraction;
        short columnFraction;
    }

    /**
     * Fixed weight of the current pixel in bilinearInterpolate and the cap on each ray weight.
     */
    private final int shadeLevels = 10;
    /**
     * Inputs of the last updateOverlay call; both start at 0, matching the all-zero markers, so a
     * first call with 0 and 0 changes nothing.
     */
    int lastAngle;
    float lastLineOffset;
    byte[] shaded;
    byte[] rotated;

    /**
     * Per-pixel overlay strength from 0 to 16, where 16 passes the full rotated value in
     * blendOverlay.
     */
    byte[] markers;

    int rows;
    int columns;
    /**
     * angleSpan and startAngle are radians for Math.sin and Math.cos; radius, rowSpacing and
     * rowOffset are added together in buildLookupTables, so they share one length unit.
     */
    double radius;
    double angleSpan;
    double startAngle;
    double rowSpacing;
    double rowOffset;
    double sampleSpacing;

    byte[] output = null;

    RaySample[] forwardRays = null;
    RaySample[] backRays = null;

    /**
     * Every buffer is rows*columns bytes, and every frame passed in must be at least that long.
     */
    public ScanConverter(int imageHeight, int imageWidth, double viewRadius, double viewAngle, double startAngle, double rowSpace, double rowBias, double colSpace) {
        this.output = null;
        this.forwardRays = null;
        this.backRays = null;

        this.rows = imageHeight;
        this.columns = imageWidth;
        this.radius = viewRadius;
        this.angleSpan = viewAngle;
        this.startAngle = startAngle;
        this.rowSpacing = rowSpace;
        this.rowOffset = rowBias;
        this.sampleSpacing = colSpace;

        output = new byte[imageHeight * imageWidth];

        shaded = new byte[imageHeight * imageWidth];

        forwardRays = new RaySample[imageHeight * imageWidth];
        backRays = new RaySample[imageHeight * imageWidth];

        rotated = new byte[imageHeight * imageWidth];
        markers = new byte[imageHeight * imageWidth];
        shaded = new byte[imageHeight * imageWidth];
        // Runs last because it writes into forwardRays and backRays.
        this.buildLookupTables();
    }

    byte[] blendOverlay(byte[] data) {
        // Returns null rather than blending when any input buffer is missing.
        if((data == null) || (markers == null) || (rotated == null)){
            return null;
        }

        // Unmarked pixels copy data; marked ones take the brighter of data and rotated scaled by
        // marker/16. Example: marker 8 and rotated 200 give 100, so data 80 shows 100 and data 150
        // stays 150.
        for(int i=0; i<rows*columns; i++) {
            if(markers[i] ==0) {
                shaded[i] = data[i];
            } else {
                int overlay = ((markers[i]&0xff)*(rotated[i]&0xff)/16)&0xff;
                if(overlay > (data[i]&0xff)) {
                    shaded[i] = (byte)overlay;
                } else {
                    shaded[i] = (byte) (data[i]&0xff);
                }
            }
        }

        return shaded;
    }

    byte[] bilinearInterpolate(final byte[] frame, final byte[] depth, final byte[] lastframe) {

        // Each output pixel is a weighted mean of depth at weight 10, plus the backward and
        // forward samples at their table weights when valid. Example: depth 100 with only a valid
        // backward sample of 200 at weight 5 gives (1000 + 1000) / 15 = 133.
        for (int y = 0; y < rows*columns; ++y) {
            int color = depth[y]&0xff;
            int factor;
            int sum = color * shadeLevels;
            int weights = shadeLevels;

            // backward interpolation
            RaySample bs = backRays[y];
            if (bs.valid) {
                int row = bs.row;
                int col = bs.column;

                int one2 = row * columns + col;
                int one3, one4, one5;

                // On the last row or column the missing neighbour is replaced by the cell itself,
                // so indexes stay inside the frame.
                if(row < rows-1) {
                    one3 = one2+columns;
                    one4 = one2+columns;
                } else {
                    one3 = one2;
                    one4 = one2;
                }

                if (col < columns-1) {
                    one5 = one2 + 1;
                    one4 += 1;
                }
                else {
                    one5 = one2;
                }

                short y1 = (short) (lastframe[one2] & 0xff);
                short y2 = (short) (lastframe[one3] & 0xff);
                short y3 = (short) (lastframe[one5] & 0xff);
                short y4 = (short) (lastframe[one4] & 0xff);
                /*
                 *  y1 y3
                 *  y2 y4
                 */
                int r = bs.columnFraction * y1 + (256 - bs.columnFraction) * y3;
                int r2 = bs.columnFraction * y2 + (256 - bs.columnFraction) * y4;
                factor = (r * bs.rowFraction + r2 * (256 - bs.rowFraction)) >> 16;

                color =  Math.min(factor, 255);
                sum += color * bs.weight;
                weights += bs.weight;
            }

            // forward interpolation
            RaySample fs = forwardRays[y];
            // Same arithmetic as the backward sample, on frame instead of lastframe.
            if (fs.valid) {
                int row = fs.row;
                int col = fs.column;

                int one2 = row * columns + col;
                int one3, one4, one5;

                if(row < rows-1) {
                    one3 = one2+columns;
                    one4 = one2+columns;
                } else {
                    one3 = one2;
                    one4 = one2;
                }

                if (col < columns-1) {
                    one5 = one2 + 1;
                    one4 += 1;
                }
                else {
                    one5 = one2;
                }

                short y1 = (short) (frame[one2] & 0xff);
                short y2 = (short) (frame[one3] & 0xff);
                short y3 = (short) (frame[one5] & 0xff);
                short y4 = (short) (frame[one4] & 0xff);
                /*
                 *  y1 y3
                 *  y2 y4
                 */
                int r = fs.columnFraction * y1 + (256 - fs.columnFraction) * y3;
                int r2 = fs.columnFraction * y2 + (256 - fs.columnFraction) * y4;
                factor = (r * fs.rowFraction + r2 * (256 - fs.rowFraction)) >> 16;

                color =  Math.min(factor, 255);
                sum += color * fs.weight;
                weights += fs.weight;
            }

            color = sum / weights;

            // A mean of values from 0 to 255 stays in range; the clamp only guards the byte cast.
            color = Math.max(Math.min(color, 255), 0);
            output[y] = (byte) (color & 0xff);
        }

        return output;
    }

    byte[] rotateFrame(byte[] data, float angle) {

        float row;
        float rowStep;
        float column;
        float columnStep;

        // angle is in degrees. Output row y starts at source row y, column 0, and each pixel
        // advances 1/cos(angle) columns and rowSpacing*tan(angle)/sampleSpacing rows, taking the
        // nearest source pixel; angle 0 gives steps 1 and 0, an exact copy.
        double radians = (float) (angle / 180.0F * Math.PI);

        columnStep = (float) (1/Math.cos(radians));

        rowStep = (float) (rowSpacing*Math.tan(radians)/sampleSpacing);

        int color = 0;
        int offset = 0;
        for (int y=0; y<rows; y++) {
            row = y;
            column = 0.0F;
            for (int x=0; x<columns; x++) {
                int x0 = (int) (column + 0.5F);
                int y0 = (int) (0.5F + row);
                // Positions that round outside the frame are written as 0.
                if (x0 < 0 || x0 >= columns || y0 < 0 || y0 >= rows) {
                    color = 0;
                    rotated[offset] = (byte)(color & 0xff);
                } else {
                    color = data[y0 * columns + x0];
                    rotated[offset] = (byte)(color & 0xff);
                }
                offset ++;
                column += columnStep;
                row += rowStep;
            }
        }

        return rotated;
    }

    /**
     * For each column l at radius r0 = l*rowSpacing + rowOffset + radius, row s maps to source row
     * s0 = s + (acos(xM/r0) - thetaM)/dTheta, a shift set by the column alone, and to source
     * column r1 = (sqrt(r0^2 - xM^2) - yM - rowOffset)/rowSpacing, the same for every row of the
     * column.
     */
    protected void buildLookupTables() {
        double theta    = startAngle;
        double _dTheta  = angleSpan / (rows - 1);
        double _xM = radius * Math.sin(theta);
        double _yM = radius * Math.cos(theta);
        double thetaM;
        thetaM = Math.acos(_xM / radius);
        for (int l = 0; l < columns; l++) {
            double r0 = l * rowSpacing + rowOffset + radius;
            int weight = 0;
            // Rows are walked from last to first, so weight rises by one per valid sample up to
            // 10, giving samples near the last row less influence.
            for (int s = rows - 1; s >= 0; s--) {
                double _r0_ = Math.acos(_xM / r0);
                double _theta0 = _r0_ + s * _dTheta;
                double theta0 = _theta0 - thetaM;
                double s0 = theta0 / _dTheta;
                double _r1max = Math.sqrt(r0*r0- _xM*_xM) - _yM;
                double r1max = _r1max - rowOffset;
                double r1 = r1max / rowSpacing;

                RaySample u = new RaySample();

                int is0 = (int) Math.floor(s0);
                int il1 = (int) r1;

                // Valid only when the top row has a row below it and the column is not negative.
                if (is0 >= 0 && is0 < rows - 1 && il1 >= 0) {
                    // increase weight, up to maximum limit
                    if (weight < shadeLevels) {
                        weight++;
                    }

                    // Columns past the end are pinned to the last one with column fraction 256, so
                    // only that column contributes.
                    if (il1 >= (columns - 1)) {
                        il1 = columns - 1;
                        r1 = il1;
                    }

                    u.valid = true;
                    u.weight = (short) weight;

                    u.row = (short) is0;
                    // Example: s0 = 3.25 gives row 3 and rowFraction (4 - 3.25)*256 = 192, i.e.
                    // 75% from row 3 and 25% from row 4.
                    double Sg = (is0 + 1.0) - s0;
                    u.rowFraction = (short) (int) (Sg * 256.0);

                    u.column = (short) il1;
                    double Lg = (il1 + 1.0) - r1;
                    u.columnFraction = (short) (int) (Lg * 256.0);
                } else {
                    u.valid = false;
                    u.weight = (short) weight;
                }

                forwardRays[columns * s + l] = u;

                // mirrored sample for the opposite direction
                RaySample d = new RaySample();
                // The back table holds the same sample flipped top to bottom: top row rows-2-row and
                // fraction 256 minus the forward one, stored at row rows-1-s.
                d.valid = u.valid;
                d.column = u.column;
                d.weight = u.weight;
                d.columnFraction = u.columnFraction;
                d.row = (short) (rows - 2 - u.row);
                d.rowFraction = (short) (256 - u.rowFraction);

                int k = rows - 1 - s;
                backRays[k * this.columns + l] = d;

            }
        }
    }

    void updateOverlay(float lineOffset, int angle) {
        // Redraws only when offset or angle changes. Each change clears markers, and only angles
        // from 50 to 85 or -85 to -50 degrees draw, so other angles leave blendOverlay passing
        // data through.
        if (lastLineOffset == lineOffset && lastAngle == angle) {
            return;
        }
        lastLineOffset = lineOffset;
        lastAngle = angle;

        // reset markers
        markers = new byte[markers.length];

        if(!((angle>=-85 && angle<=-50) || (angle<=85 && angle>=50))){
            return;
        }

        // Both signs map to the angle from vertical: 60 and -60 each give 30.
        int correct_angle= (angle > 0) ? 90-angle : angle + 90;   // -85 - -50, 50 - 85
        float side = (float) (correct_angle/180.0f*Math.PI);

        // max is lineOffset in sample units plus half the rows; step is the band's column shift
        // per row.
        float max = (float) ((lineOffset+rows/2.0f*sampleSpacing)/sampleSpacing);

        float step = (float) (Math.tan(side)*sampleSpacing / rowSpacing);
        // Negative angles start left of column 0 and fill rows top-down; positive ones start at
        // (max - rows)*step and fill rows bottom-up through the mirrored offset.
        float column = 0-max*step;
        if (lastAngle > 0) {
            column = (max-rows)*step;
        }

        int offset;
        int brightness;
        for (int y=0; y<rows; y++) {
            offset = y*columns;
            if(lastAngle > 0){
                offset = (rows-y-1)*columns;
            }
            int x = (int) (column+0.5);
            if((x >=0) && (x < columns)){
                markers[offset+x] = 16;
            }

            // from slope line to left
            int min = Math.max(x - 48, 0);

            // from slope line to right
            int max2 = x + 48 >= (columns) ? columns - 1 : x + 48;
            for (int row=min; row<=max2; row++) {
                markers[offset+row] = 16;
            }

            brightness = 16;
            for(int row=min; (row>=0) && (brightness>0); row--, brightness--) {
                if(row < columns){
                    markers[offset+row] = (byte) (brightness&0xff);
                }
            }

            brightness = 16;
            for(int row=max2; (row<columns) && (brightness>0); row++, brightness--) {
                if(row < 0)
                    continue;
                markers[offset+row] = (byte) (brightness&0xff);
            }

            column += step;
        }
    }
}
