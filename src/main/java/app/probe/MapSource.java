/*
 * Yields a map for two ints; ConfigHolder merges it into decoded state.
 */
package app.probe;

import java.util.Map;

public interface MapSource
{
	Map lookup(int first, int second);
}
