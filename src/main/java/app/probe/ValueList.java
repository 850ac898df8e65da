/*
 * Stores a value list with a current value for visible editing and a level used when locked.
 * getValue2 returns whichever applies, and valueAt reads the table by index.
 */
package app.probe;

public class ValueList extends ScanItem
{

    private int min;
    private int max;
    private int current;
    private int level;
    private int values[];

    public ValueList(int values[], int min, int max, boolean visible, boolean locked, int value)
    {
        name = Setting.PwParam.PW_STEER.toString();
        this.values = values;
        this.min = min;
        this.max = max;
        this.visible = visible;
        this.locked = locked;
        current = value;
        level = value;
        // Here visibility, not the locked flag, decides whether the item starts enabled.
        if(visible)
            enabled = true;
    }

    @Override
    public void copyFrom(Setting setting)
    {
        if(setting == null || setting == this)
            return;
        ValueList other = (ValueList)setting;
        if(visible && other.visible)
        {
            int i = other.current;
            if(i >= min && i <= max)
                current = i;
        }
        if(locked && other.locked)
        {
            int j = other.level;
            if(j >= min && j <= max)
                level = j;
        }
        enable();
    }

    public int getMaximum()
    {
        return max;
    }

    public void setValue(int i)
    {
        // Unlike the bounds check in copyFrom, any int is accepted here.
        if(visible)
        {
            current = i;
            enable();
        }
        if(visible && !locked && listener != null)
            listener.onSettingChanged(this);
    }

    public int valueAt(int i)
    {
        // The index goes straight into values, so the array needs at least max + 1 entries; an
        // index outside min..max yields 0 instead of throwing.
        if(i < min || i > max)
            return 0;
        else
            return values[i];
    }

    public int getValue2()
    {
        if(locked)
            return level;
        else
            return current;
    }
}
