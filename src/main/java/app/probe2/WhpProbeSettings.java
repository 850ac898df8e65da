/*
 * Configuration for the probe with type code WHP, all set in the constructor: 128 lines of 512
 * samples, four equal gain entries, four rising zoom steps, four divisors, a curve lookup table
 * and a preset string.
 */
package app.probe2;

public class WhpProbeSettings extends AbstractScanProbe
{

    public WhpProbeSettings(String label)
    {
        super(label);
        setTypeCode("WHP");
        scanParams.minDepth = 100000.0f;
        // rate is derived through computeAngle from the same 25.6 value that is stored as
        // focusDepth.
        scanParams.rate = computeAngle(25.6f);
        scanParams.enabled = true;
        scanParams.focusDepth = 25.6f;
        scanParams.lineCount = 128;
        scanParams.sampleCount = 512;
        scanParams.gainTable[0] = 512;
        scanParams.gainTable[1] = 512;
        scanParams.gainTable[2] = 512;
        scanParams.gainTable[3] = 512;
        scanParams.zoomTable[0] = 20;
        scanParams.zoomTable[1] = 30;
        scanParams.zoomTable[2] = 40;
        scanParams.zoomTable[3] = 50;
        scanParams.lookupTable = CurveTables.getInstance().createTable(1.0f);
        scanParams.scaleFactor = 50000000.0f;

        scanParams.divisors[0] = 3;
        scanParams.divisors[1] = 4;
        scanParams.divisors[2] = 5;
        scanParams.divisors[3] = 7;

        setPresets("{'thyroid':{'gain':80,'zoom':3},'smallParts':{'gain':60,'zoom':2,'},'pediatrics':{'gain':60,'zoom':2,'},'vascular':{'gain':60,'zoom':2,'},'carotid':{'gain':60,'zoom':2,'},'breast':{'gain':60,'zoom':2,'},'msk':{'gain':40,'zoom':1,'}}");
    }

}
