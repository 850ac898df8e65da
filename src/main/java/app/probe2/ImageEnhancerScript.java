/*
 * Wraps a compiled RenderScript kernel. The constructor loads it with its 32- and 64-bit bitcode
 * from ScriptTable. runKernel passes two allocations to invokable slot 1. The setters write script
 * globals 0 and 1 and also keep the value on the Java side.
 */
package app.probe2;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ImageEnhancerScript extends ScriptC {
    private Element elementI32;
    private int gainIndex;
    private int levelIndex;
    private Element elementU8;

    private static boolean is64Bit = android.os.Process.is64Bit();

    public ImageEnhancerScript(RenderScript rs) {
        super(rs, "imageexenhancer_full", ScriptTable.getBitCode32(), ScriptTable.getBitCode64());
        gainIndex = 1;
        elementI32 = Element.I32(rs);
        levelIndex = 0;
        elementU8 = Element.U8(rs);
    }

    public void runKernel(Allocation a0, Allocation a1) {
        // Object handles take more bytes in a 64-bit process, so the packer is sized 64 there and
        // 8 otherwise to hold the two handles.
        int bitsize = is64Bit ? 64 : 8;
        FieldPacker packer = new FieldPacker(bitsize);
        packer.addObj(a0);
        packer.addObj(a1);
        invoke(1, packer);
    }

    public synchronized void setGainIndex(int index) {
        setVar(0, index);
        gainIndex = index;
    }

    public synchronized void setLevelIndex(int index) {
        setVar(1, index);
        levelIndex = index;
    }

}
