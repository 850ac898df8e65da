/*
 * Holds a bounded gain in two slots: current, changed through setCurrent when visible, and level,
 * changed through setLevel only when locked. getLevel and asControl choose between the slots by
 * the locked flag, and changes go to the inherited listener.
 */
package app.probe;

public class RangeControl extends ScanItem
    implements RawData
{

    private int min;
    private int max;
    private int current;
    private int level;

    public RangeControl(int min, int max, boolean visible, boolean locked, int value)
    {
        name = Setting.SettingKey.GAIN.toString();
        this.min = min;
        this.max = max;
        this.visible = visible;
        this.locked = locked;
        current = value;
        level = value;
        // A locked control starts enabled; otherwise enabled keeps its ScanItem default.
        if(locked)
            enabled = true;
    }

    @Override
    public void setLevel(int i)
    {
        // Unchanged or out-of-range values are dropped silently rather than clamped, and no
        // notification fires.
        if(!locked)
            return;
        if(level == i)
            return;
        if(i < min)
            return;
        if(i > max)
            return;
        level = i;
        if(listener != null)
            listener.onSettingChanged(this);
    }

    @Override
    public void copyFrom(Setting setting)
    {
        if(setting == null || setting == this)
            return;
        // The cast throws ClassCastException if a different Setting subtype is passed.
        RangeControl other = (RangeControl)setting;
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

    public int getLevel()
    {
        if(locked)
            return level;
        else
            return current;
    }

    public int getCurrent()
    {
        return current;
    }

     RawData asControl()
    {
        if(locked)
            return this;
        else
            return null;
    }

    public void setCurrent(int i)
    {
        // Clamped rather than rejected: with min 0 and max 10, a request of 15 stores 10.
        if(i < min)
            i = min;
        if(i > max)
            i = max;
        if(visible)
        {
            current = i;
            enable();
        }
        if(visible && !locked && listener != null)
            listener.onSettingChanged(this);
    }
}
