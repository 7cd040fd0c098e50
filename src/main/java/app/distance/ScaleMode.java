/*
 * Three scale modes: large units, small units or default.
 */
package app.distance;

public enum ScaleMode {
    LargeUnits,
    SmallUnits,
    Default;
}
