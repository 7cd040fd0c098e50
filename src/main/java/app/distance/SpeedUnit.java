/*
 * Speed units, parsed by name with Kmh as the fallback.
 */
package app.distance;

public enum SpeedUnit {
    Kmh,
    Mph,
    Knots;

    public static SpeedUnit fromName(String name) {
        try {
            // A null or unknown name throws, and is caught.
            return SpeedUnit.valueOf(name);
        } catch (Exception e) {
            return SpeedUnit.Kmh;
        }
    }
}
