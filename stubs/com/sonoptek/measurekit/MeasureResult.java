// Stand-in for the probe maker's measurement library (com.sonoptek.measurekit), which no registry serves.
// Another name the app uses for Measurement: an empty measure, with no points and no result.
package com.sonoptek.measurekit;

public class MeasureResult extends Measurement
{
}
