package common;

/** Told which entry of a com.calnozo.wirelessusg.LoopView is selected (0-based index into its items). */
public interface LoopListener {
    void onItemSelected(int index);
}
