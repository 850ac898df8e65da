/*
 * Transforms one power-data sample, given B-mode data and an integer index as context.
 */
package app.probe;

import app.data.BModeData;
import app.data.PowerData;

interface FrameFilter {
  PowerData apply(PowerData sample, BModeData context, int index);
}
