/*
 * One processing step that maps a ColorData payload, given BModeData context and an int channel,
 * to a ColorData result.
 */
package app.probe;

import app.data.BModeData;
import app.data.ColorData;

interface Stage {
    ColorData apply(ColorData payload, BModeData context, int RUNTIME_CHANNEL);
}
