/*
 * Single-head WXP probe with two parameter sets chosen by setMode: mode 0 applies the fast set and
 * any other value the slow set. Each set overwrites the inherited scan parameters and the
 * tableParams tables in place, and the constructor applies mode 0. buildSnapshot only enables the
 * frame size on the superclass snapshot.
 */
package app.probe2;

public class WxpProbe extends ProbeBase {
    public WxpProbe(String code) {
        super(code);
        setTypeCode("WXP");
        setMode(0);
    }
    /**
     * Both branches set the same scalar fields and tables. In secondaryTable only the first secondaryColumns columns
     * are written, so after a switch from fast to slow the second column keeps its fast values.
     */
    @Override
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 0) {
            applyFastSettings();
        } else {
            applySlowSettings();
        }
    }

    /**
     * Fast set: focus 33.6 with a derived rate, zoom 20 to 60, divisors 3 to 8, and bounds 7.5 and
     * 10. Compared with the slow set, the zoom steps, divisors and table values are all lower.
     */
    protected void applyFastSettings() {
        ScanParams scanParams = this.scanParams;
        scanParams.minDepth = 100000;
        // The rate follows from the same 33.6 that becomes focusDepth, so the two must change
        // together.
        scanParams.rate = ProbeBase.computeAngle(33.6f);
        ScanParams scanParams2 = this.scanParams;
        scanParams2.enabled = true;
        scanParams2.focusDepth = 33.6f;
        scanParams2.lineCount = 160;
        scanParams2.sampleCount = 512;
        int[] gainTable = scanParams2.gainTable;
        gainTable[0] = 512;
        gainTable[1] = 512;
        gainTable[2] = 512;
        gainTable[3] = 512;
        int[] zoomTable = scanParams2.zoomTable;
        zoomTable[0] = 20;
        zoomTable[1] = 30;
        zoomTable[2] = 40;
        zoomTable[3] = 60;
        // Both modes use curve 5, so switching mode leaves the lookup curve unchanged.
        scanParams2.lookupTable = CurveTables.getInstance().curveForIndex(5);
        this.scanParams.scaleFactor = 50000000;
        int[] divisors = this.scanParams.divisors;
        divisors[0] = 3;
        divisors[1] = 4;
        divisors[2] = 5;
        divisors[3] = 8;
        ScanParams2 scanParams3 = this.tableParams;
        // primaryColumns gives how many entries of each primaryTable row are filled: three in each of the four
        // rows.
        scanParams3.primaryColumns = 3;
        float[][] primaryTable = scanParams3.primaryTable;
        float[] row = primaryTable[0];
        row[0] = 6.0f;
        row[1] = 15.0f;
        row[2] = 25.0f;
        row = primaryTable[1];
        row[0] = 10.0f;
        row[1] = 20.0f;
        row[2] = 30.0f;
        row = primaryTable[2];
        row[0] = 10.0f;
        row[1] = 25.0f;
        row[2] = 35.0f;
        row = primaryTable[3];
        row[0] = 10.0f;
        row[1] = 25.0f;
        row[2] = 40.0f;
        // Two columns here against one in the slow settings; the rows below fill exactly secondaryColumns
        // entries.
        scanParams3.secondaryColumns = 2;
        float[][] secondaryTable = scanParams3.secondaryTable;
        row = secondaryTable[0];
        row[0] = 6.0f;
        row[1] = 15.0f;
        row = secondaryTable[1];
        row[0] = 10.0f;
        row[1] = 20.0f;
        row = secondaryTable[2];
        row[0] = 10.0f;
        row[1] = 25.0f;
        row = secondaryTable[3];
        row[0] = 10.0f;
        row[1] = 35.0f;
        // These bounds compare with 3.5 and 5.0 in the slow set.
        scanParams3.lowerBound = 7.5f;
        scanParams3.upperBound = 10.0f;
    }

    /**
     * Slow set: the enabled flag is off, the rate is a fixed value instead of coming from
     * computeAngle, focusDepth is 0, and minDepth drops from 100000 to 60.
     */
    protected void applySlowSettings() {
        ScanParams scanParams = this.scanParams;
        scanParams.minDepth = 60;
        scanParams.rate = 1.0471976f;
        scanParams.enabled = false;
        scanParams.focusDepth = 0.0f;
        scanParams.lineCount = 160;
        scanParams.sampleCount = 512;
        int[] gainTable = scanParams.gainTable;
        gainTable[0] = 512;
        gainTable[1] = 512;
        gainTable[2] = 512;
        gainTable[3] = 512;
        int[] zoomTable = scanParams.zoomTable;
        // The zoom steps run from 90 to 240, against 20 to 60 in the fast set.
        zoomTable[0] = 90;
        zoomTable[1] = 160;
        zoomTable[2] = 200;
        zoomTable[3] = 240;
        scanParams.lookupTable = CurveTables.getInstance().curveForIndex(5);
        this.scanParams.scaleFactor = 50000000;
        int[] divisors = this.scanParams.divisors;
        divisors[0] = 11;
        divisors[1] = 20;
        divisors[2] = 25;
        divisors[3] = 30;
        ScanParams2 scanParams3 = this.tableParams;
        scanParams3.primaryColumns = 3;
        float[][] primaryTable = scanParams3.primaryTable;
        float[] row = primaryTable[0];
        row[0] = 20.0f;
        row[1] = 40.0f;
        row[2] = 60.0f;
        row = primaryTable[1];
        row[0] = 30.0f;
        row[1] = 50.0f;
        row[2] = 70.0f;
        row = primaryTable[2];
        row[0] = 30.0f;
        row[1] = 60.0f;
        row[2] = 80.0f;
        row = primaryTable[3];
        row[0] = 30.0f;
        row[1] = 60.0f;
        row[2] = 100.0f;
        scanParams3.secondaryColumns = 1;
        float[][] secondaryTable = scanParams3.secondaryTable;
        // Column 0 gets 30, 50, 60 and 80 down the rows; it is the only column that
        // secondaryColumns covers in this mode.
        secondaryTable[0][0] = 30.0f;
        secondaryTable[1][0] = 50.0f;
        secondaryTable[2][0] = 60.0f;
        secondaryTable[3][0] = 80.0f;
        scanParams3.lowerBound = 3.5f;
        scanParams3.upperBound = 5.0f;
    }

    /**
     * Takes the superclass snapshot and only turns on its frame size, so every other field comes
     * from ProbeBase.
     */
    @Override
    public ScanMode buildSnapshot() {
        ScanMode session = super.buildSnapshot();
        session.frameSize.setEnabled(true);
        return session;
    }

}
