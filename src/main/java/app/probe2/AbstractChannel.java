package app.probe2;

/**
 * Base for a socket channel: start and stop, socket callbacks,
 * link state and a tag.
 */
public abstract class AbstractChannel {
    public abstract void onStart();
    public abstract void onStop();
    public abstract void onConnect (ValueHolder socket);
    public abstract void onDisconnect (ValueHolder socket);
    /**
     * count is the number of valid bytes in data; the array may be longer.
     */
    public abstract void onData (ValueHolder socket, byte data[], int count);

    public abstract boolean isLinked();
    public abstract String getTag();
}
