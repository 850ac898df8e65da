package app.probe;

/**
 * The PW_SINGLE_TASK item. The frame processors read its pending flag: while it is set, a PW frame
 * that the probe marks invalid reuses the last image.
 */
public class BypassStage extends ScanItem {

    public BypassStage() {
        name = PwParam.PW_SINGLE_TASK.toString();
    }
}
