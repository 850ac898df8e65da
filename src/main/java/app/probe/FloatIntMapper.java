/*
 * Single-method contract that maps a float value at an int level to an int.
 */
package app.probe;

interface FloatIntMapper {
    int quantize(float value, int level);
}
