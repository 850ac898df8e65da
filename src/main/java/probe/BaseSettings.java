package probe;

/** A scan state that steers its beam; steering goes off (false, 0, 0) in a view that cannot show it. */
public interface BaseSettings {
    void setSteer(boolean enabled, float angle, int offset);
}
