/*
 * Keeps the compound setting's value array and two flags: on, written by setFlagAndNotify and
 * copyFrom, and lockedOn, set from on at construction and copied only between locked items;
 * isEffective returns lockedOn when the item is locked, else on.
 */
package app.probe;

/**
 * Compound imaging setting holding a value array and an on/off flag.
 */
public class CompoundScanItem extends ScanItem
{
    private int[] values;

    private boolean on, lockedOn;

    public CompoundScanItem(int[] values, boolean forcible, boolean locked, boolean on)
    {
        name=ImageFeature.COMPOUND.toString();
        this.values=values;
        this.visible=forcible;
        this.locked=locked;
        this.on=on;
        this.lockedOn=on;
        if(forcible){enabled=true;}
    }

    @Override
    public void copyFrom(Setting source){
        if(source==null){return;}
        if(source==this){return;}
        // A source of any other Setting type throws ClassCastException here; null or self return
        // earlier without marking the item pending.
        CompoundScanItem other=(CompoundScanItem) source;
        if((visible)&&(other.visible)){this.on=other.on;}
        if((locked)&&(other.locked)){this.lockedOn=other.lockedOn;}
        enable();
    }

    public boolean isEffective()
    {return locked==true?lockedOn:on;}

    public int[] getValues(){return values;}
    public boolean isStoredFlag(){return on;}

    public void setFlagAndNotify(boolean flag)
    {
        if(visible)
        {
            this.on=flag;
            enable();
        }
        // The listener fires only for visible, unlocked items; a visible locked item still stores
        // the flag and is marked pending.
        if((!visible)||(locked)){return;}
        if(listener!=null){listener.onSettingChanged(this);}
    }
}
