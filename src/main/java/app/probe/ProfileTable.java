/*
 * Keeps a Profile of low, high and step for each integer selector, in a map.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class ProfileTable {
    public Map profiles = new HashMap<>();

    public static class Profile {
        public int low;
        public int high;
        public int step;

        public Profile(int lo, int hi, int s) {
            low = lo;
            high = hi;
            step = s;
        }
    }

    public ProfileTable() {}

    /**
     * Fills selectors 0 to 4 with the same low and high; 0 and 1 get step 0, and 2 to 4 get s.
     */
    public ProfileTable(int lo, int hi, int s) {
        profiles.put(0, new Profile(lo, hi, 0));
        profiles.put(1, new Profile(lo, hi, 0));
        profiles.put(2, new Profile(lo, hi, s));
        profiles.put(3, new Profile(lo, hi, s));
        profiles.put(4, new Profile(lo, hi, s));
    }

    /**
     * Both this method and setProfile replace any existing profile for sel.
     */
    public void addProfile(int sel, int lo, int hi, int s) {
        profiles.put(sel, new Profile(lo, hi, s));
    }

    public void setProfile(int sel, int lo, int hi, int s) {
        profiles.put(sel, new Profile(lo, hi, s));
    }
}
