/*
 * When setProtected(true) has been called, each frame from the base builder gets bit value 16 set
 * in byte 2.
 */
package app.probe2;

public class ProtectedCommand extends CommandBase {


    protected boolean protectedFlag;

    @Override
    protected byte[] buildFrame(int frequency) {
        byte[] result = super.buildFrame(frequency);
        if (protectedFlag) result[2] = (byte) (result[2] | 16);
        return result;
    }

    public void setProtected(boolean value) {
        this.protectedFlag = value;
    }

}
