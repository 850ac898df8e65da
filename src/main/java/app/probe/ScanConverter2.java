/*
 * Converts polar (angle by depth) sample frames into a width by height raster and blends them with
 * a base image. The constructor precomputes, for each output pixel, a ScanCell naming the source
 * beam and depth sample plus 8-bit interpolation fractions, using the convex geometry for a radius
 * of zero or more and the concave one otherwise. A second table holds the same cells mirrored
 * across the beams. blendFrames mixes the base pixel with bilinear samples from a forward and a
 * mirrored frame, weighting each by its cell's weight. All arrays are column-major: pixel (column
 * i, row ni) sits at i * height + ni, and source frames use the same layout with beam as column
 * and depth sample as row.
 */
package app.probe;

public class ScanConverter2 {
    private int width;
    private int height;
    private double radius;
    private double sweepWidth;
    private double startAngle;
    private double depthStep;
    private double depthOffset;
    ScanCell[] forwardCells;
    ScanCell[] reverseCells;
    /**
     * Reused for every blendFrames call, so each call overwrites the array returned by the
     * previous one.
     */
    byte[] output;
    /**
     * Upper bound on a cell's weight; the base pixel in blendFrames also carries weight 10.
     */
    private final short maxLevel = 10;

    /**
     * row and rowFrac address the source beam and col and colFrac the depth sample; each fraction,
     * out of 256, is the weight given to the lower index.
     */
    protected class ScanCell {
        boolean valid;
        int weight;
        short row;
        short rowFrac;
        short col;
        short colFrac;
    }

    /**
     * angleStep divides by width - 1, so width must exceed 1; each table holds width * height
     * cells.
     */
    public ScanConverter2(int width, int height, double radius, double sweepWidth, double startAngle, double depthStep, double offset) {
        this.output = null;
        this.forwardCells = null;
        this.reverseCells = null;
        this.width = width;
        this.height = height;
        this.output = new byte[width * height];
        this.radius = radius;
        this.sweepWidth = sweepWidth;
        this.startAngle = startAngle;
        this.depthStep = depthStep;
        this.forwardCells = null;
        this.reverseCells = null;
        this.forwardCells = new ScanCell[width * height];
        this.reverseCells = new ScanCell[width * height];
        this.depthOffset = offset;
        if (radius >= 0.0d) {
            buildConvexTable();
        } else {
            buildConcaveTable();
        }
    }

    // Builds the interpolation cells for each output pixel and their mirrored counterparts.
    protected void buildConvexTable() {
        // angleStep spreads sweepWidth over width - 1 intervals, so the first and last columns sit
        // on the sweep edges.
        double scanAngle = this.startAngle;
        double angleStep = this.sweepWidth / (this.width - 1);
        double radius = this.radius;
        double originY = Math.sin(scanAngle) * radius;
        double originX = Math.cos(scanAngle) * radius;
        // Subtracting baseAngle below makes angleIndexFloat equal i on the first row when
        // depthOffset is 0, because distance then equals radius.
        double baseAngle = Math.acos(originY / radius);
        for (int ni = 0; ni < this.height; ni++) {
            double depth = ni;
            // Radius out to output row ni: one depthStep per row, plus depthOffset, plus the
            // transducer radius.
            double distance = this.depthStep * depth + this.depthOffset + radius;
            int i = this.width - 1;
            // level counts valid cells met so far in this row while walking from the last column
            // leftward, capped at maxLevel, so weights ramp 1, 2, ... 10 inward from the right
            // edge of the valid region and then stay at 10.
            int level = 0;
            for (; i >= 0; i--) {
                double angleIndexFloat = (Math.acos(originY / distance) + i * angleStep - baseAngle) / angleStep;
                double depthIndexFloat;
                if (radius < 0.0d) {
                    depthIndexFloat = depth / Math.cos(this.startAngle);
                } else {
                    // Source depth: the projected length beyond originX, minus depthOffset, in
                    // depthStep units.
                    depthIndexFloat = (Math.sqrt(distance * distance - originY * originY) - originX - this.depthOffset) / this.depthStep;
                }
                ScanCell cell = new ScanCell();
                int angleIndex = (int) Math.floor(angleIndexFloat);
                int depthIndex = (int) depthIndexFloat;
                // The angle index must leave room for the next beam, so it stays within 0 to width
                // - 2; negative depth is invalid, while depth past the end is clamped.
                if (angleIndex >= 0 && (angleIndex < this.width - 1 && depthIndex >= 0)) {
                    if (level < this.maxLevel) {
                        level++;
                    }
                    int height = this.height;
                    // Clamping also resets the float, so colFrac becomes 256 and the last sample
                    // is taken whole.
                    if (depthIndex >= height - 1) {
                        depthIndex = height - 1;
                        depthIndexFloat = depthIndex;
                    }
                    cell.valid = true;
                    cell.weight = level;
                    cell.row = (short) angleIndex;
                    // Example: angleIndexFloat 3.25 gives row 3 and rowFrac (4 - 3.25) * 256 =
                    // 192, that is 192/256 of beam 3 and 64/256 of beam 4.
                    cell.rowFrac = (short) (((angleIndex + 1.0d) - angleIndexFloat) * 256.0d);
                    cell.col = (short) depthIndex;
                    cell.colFrac = (short) (((depthIndex + 1.0d) - depthIndexFloat) * 256.0d);
                } else {
                    cell.valid = false;
                    // Invalid cells still record the current level but are skipped by blendFrames.
                    cell.weight = level;
                }
                this.forwardCells[(this.height * i) + ni] = cell;
                ScanCell other = new ScanCell();
                other.valid = cell.valid;
                other.col = cell.col;
                other.weight = cell.weight;
                other.colFrac = cell.colFrac;
                // With width 128, row 3 and rowFrac 192 become row 122 and rowFrac 64, stored at
                // the mirrored column width - 1 - i.
                other.row = (short) ((this.width - 2) - cell.row);
                other.rowFrac = (short) (256 - cell.rowFrac);
                this.reverseCells[((this.width - 1) - i) * this.height + ni] = other;
            }
        }
    }

    /**
     * Same table layout as buildConvexTable, for a negative radius: its absolute value is used and
     * the sample distance shrinks from it as depth grows.
     */
    protected void buildConcaveTable() {
        double sweepAngle = this.startAngle;
        double angleStep = this.sweepWidth / (this.width - 1);
        double radius = Math.abs(this.radius);
        double originX = Math.sin(sweepAngle) * radius;
        double originY = Math.cos(sweepAngle) * radius;
        for (int ni = 0; ni < this.height; ni++) {
            // Each output row moves inward by depthStep from radius minus depthOffset.
            double distanceFromOrigin = radius - ((ni * this.depthStep) + this.depthOffset);
            int i = this.width - 1;
            int i2 = 0;
            while (i >= 0) {
                // beamAngle depends only on the row, not on the column i.
                double beamAngle = Math.asin(originX / distanceFromOrigin);
                double col = ((i * angleStep) + (beamAngle - sweepAngle)) / angleStep;
                double lateral = (originY - (Math.cos(beamAngle) * distanceFromOrigin)) - this.depthOffset;
                double depthRow = lateral / this.depthStep;
                ScanCell cell = new ScanCell();
                // Unlike the convex case, a column position of exactly 0 is rejected, since col
                // must lie strictly between 0 and width - 1.
                if (!(col <= 0.0d) && !(col >= this.width - 1) && !(depthRow < 0.0d)) {
                    if (i2 < this.maxLevel) {
                        i2 = (short) (i2 + 1);
                    }
                    if (depthRow >= this.height - 1) {
                        depthRow = this.height - 1;
                    }
                    cell.valid = true;
                    cell.weight = i2;
                    // Casting truncates toward zero; col is positive here, so this equals the
                    // floor.
                    cell.row = (short) ((int) col);
                    cell.rowFrac = (short) ((((int) col + 1.0d) - col) * 256.0d);
                    cell.col = (short) ((int) depthRow);
                    cell.colFrac = (short) ((((int) depthRow + 1.0d) - depthRow) * 256.0d);
                } else {
                    cell.valid = false;
                    cell.weight = i2;
                }
                this.forwardCells[(this.height * i) + ni] = cell;
                ScanCell other = new ScanCell();
                other.valid = cell.valid;
                other.weight = cell.weight;
                other.col = cell.col;
                other.colFrac = cell.colFrac;
                other.row = (short) ((this.width - 2) - cell.row);
                other.rowFrac = (short) (256 - cell.rowFrac);
                this.reverseCells[((this.width - 1) - i) * this.height + ni] = other;
                i--;
            }
        }
    }

    // Blends the base frame with bilinear samples of the forward and mirrored frames.
    byte[] blendFrames(byte[] am, byte[] aiBlendTable, byte[] os) {
        // Runs once over all width * height pixels; the three input arrays must each cover that
        // many entries and are read as unsigned bytes.
        int i = 0;
        while (true) {
            int width = this.width;
            int height = this.height;
            if (i >= width * height) {
                return this.output;
            }
            int base = aiBlendTable[i] & 255;
            // The base pixel always counts with weight 10.
            int weightSum = 10;
            int total = base * 10;
            ScanCell cell = this.forwardCells[i];
            if (cell.valid) {
                short row = cell.row;
                short col = cell.col;
                // Source index in the forward frame: beam row times height plus depth col.
                int index = row * height + col;
                int rowIndex;
                int diagIndex;
                // At the last beam or last depth sample the neighbour index falls back to the
                // pixel itself.
                if (row < width - 1) {
                    rowIndex = index + height;
                    diagIndex = index + height;
                } else {
                    rowIndex = index;
                    diagIndex = rowIndex;
                }
                int colIndex;
                if (col < height - 1) {
                    colIndex = index + 1;
                    diagIndex++;
                } else {
                    colIndex = index;
                }
                short here = (short) (am[index] & 255);
                short belowRow = (short) (am[rowIndex] & 255);
                short besideCol = (short) (am[colIndex] & 255);
                short diagonal = (short) (am[diagIndex] & 255);
                short colFrac = cell.colFrac;
                short rowFrac = cell.rowFrac;
                // Bilinear mix with fractions out of 256 on both axes, divided by 65536 through
                // the shift: four neighbours of 100 with colFrac 256 and rowFrac 192 give (25600 *
                // 192 + 25600 * 64) >> 16 = 100.
                int value = Math.min((here * colFrac + besideCol * (256 - colFrac)) * rowFrac + (belowRow * colFrac + diagonal * (256 - colFrac)) * (256 - rowFrac) >> 16, 255);
                int weight = cell.weight;
                total += value * weight;
                // Assigning here gives the same result as adding, because weightSum is still 10 at
                // this point.
                weightSum = 10 + weight;
            }

            ScanCell mirrored = this.reverseCells[i];
            if (mirrored.valid) {
                short row = mirrored.row;
                short col = mirrored.col;
                int index = row * height + col;
                int rowIndex;
                int diagIndex;
                if (row < width - 1) {
                    rowIndex = index + height;
                    diagIndex = index + height;
                } else {
                    rowIndex = index;
                    diagIndex = rowIndex;
                }
                int colIndex;
                if (col < height - 1) {
                    colIndex = index + 1;
                    diagIndex++;
                } else {
                    colIndex = index;
                }
                short here = (short) (os[index] & 255);
                short belowRow = (short) (os[rowIndex] & 255);
                short besideCol = (short) (os[colIndex] & 255);
                short diagonal = (short) (os[diagIndex] & 255);
                short colFrac = mirrored.colFrac;
                short rowFrac = mirrored.rowFrac;
                int value = Math.min((here * colFrac + besideCol * (256 - colFrac)) * rowFrac + (belowRow * colFrac + diagonal * (256 - colFrac)) * (256 - rowFrac) >> 16, 255);
                int weight = mirrored.weight;
                total += value * weight;
                weightSum += weight;
            }

            // Example: base 50, forward value 100 at weight 10 and no valid mirrored cell give
            // (500 + 1000) / 20 = 75; integer division truncates.
            int blended = Math.max(Math.min(total / weightSum, 255), 0);
            this.output[i] = (byte) (blended & 255);
            i++;
        }
    }
}
