// Stand-in for the RenderScript compiler's output (bitcode) for ImageEnhancerScript's script, whose source is not in the project.
package app.probe2;

/**
 * Stand-in for the RenderScript compiler's output for the script "imageexenhancer_full" (its source
 * is not in the project): the bitcode ImageEnhancerScript hands to ScriptC. There is no bitcode, so
 * both are empty; the enhancer is never made (a head's getParameters gives no enhancer), and
 * RenderScript does not run under Robolectric.
 */
public class ScriptTable {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
