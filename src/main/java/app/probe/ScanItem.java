package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Base widget implementation of a Setting.
 *
 * Each widget knows:
 *   name    : param string (e.g. "COMPOUND")
 *   visible : the widget may be shown
 *   locked  : the probe, not the user, sets the value
 *   enabled : the value changed and is still to be sent to the probe (the pending flag: the packet
 *             builders send the items whose isEnabled() is set, then disable() them)
 *   hidden  : when set, resolveVisible() yields null
 *   ready   : set by NodeGraph on the nodes its last collect reached
 */
public abstract class ScanItem extends Setting
{
    public String  name;
    public boolean visible;
    public boolean enabled;
    public boolean locked;
    public boolean hidden;
    public boolean ready;
    public int     level;
    public boolean selected;
    public int     index;
    public ParamChangeListener listener;
    public List<ParamSetter> observers=new ArrayList<ParamSetter>();

    public boolean isEnabled(){return enabled;};
    public String getName(){return name;};
    public void disable(){enabled=false;};
    public void enable(){enabled=true;};
    /**
     * Adding the same observer twice does nothing, so onRegistered runs at most once per observer
     * and each notifyObservers call reaches it once.
     */
    public void addObserver(ParamSetter observer)
    {
        if(observers.contains(observer)){return;}
        observers.add(observer);
        observer.onRegistered(this,getName());
    }

    public void notifyObservers()
    {
        // The list is a public field and can be replaced, so a null list counts as having no
        // observers.
        if(observers==null){return;}
        for(ParamSetter p:observers)
        {p.onNotify();}
    }

    public void setListener(ParamChangeListener listener){this.listener=listener;}

    public void setHidden(boolean hidden)
    {
        this.hidden=hidden;
    }

    /**
     * Returns this only when visible is set and hidden is not; otherwise null, which callers check
     * before casting.
     */
    public Setting resolveVisible()
    {
        if((!hidden)&&(visible)){return this;}
        return null;
    }
}
