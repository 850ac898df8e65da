/*
 * Sets WLP scan parameters on top of AbstractScanProbe and registers named scan presets.
 */
package app.probe2;

public class ProbeWlp extends AbstractScanProbe {
    public ProbeWlp(String name) {
        super(name);
        this.setTypeCode("WLP");
        this.scanParams.minDepth = 100000F;
        // Rate comes from the same 38.4 value as focusDepth.
        this.scanParams.rate = ProbeBase.computeAngle(38.4f);
        this.scanParams.enabled = true;
        this.scanParams.focusDepth = 38.4f;
        this.scanParams.lineCount = 128;
        this.scanParams.sampleCount = 512;
        this.scanParams.gainTable[0] = 512;
        this.scanParams.gainTable[1] = 512;
        this.scanParams.gainTable[2] = 512;
        this.scanParams.gainTable[3] = 512;
        // The zoom steps and divisors are lower than the WFP values, and the lookup curve uses 1.3
        // instead of 1.1.
        this.scanParams.zoomTable[0] = 40;
        this.scanParams.zoomTable[1] = 60;
        this.scanParams.zoomTable[2] = 80;
        this.scanParams.zoomTable[3] = 100;
        this.scanParams.lookupTable = CurveTables.getInstance().createTable(1.3F);
        this.scanParams.scaleFactor = 5E7F;
        this.scanParams.divisors[0] = 5;
        this.scanParams.divisors[1] = 8;
        this.scanParams.divisors[2] = 10;
        this.scanParams.divisors[3] = 13;
        // Each preset, keyed by exam name, gives a gain and a zoom index between 1 and 3.
        this.setPresets("{'thyroid':{'gain':80,'zoom':3},'smallParts':{'gain':60,'zoom':2,'},'pediatrics':{'gain':60,'zoom':2,'},'vascular':{'gain':60,'zoom':2,'},'carotid':{'gain':60,'zoom':2,'},'breast':{'gain':60,'zoom':2,'},'msk':{'gain':40,'zoom':1,'}}");
    }

}
