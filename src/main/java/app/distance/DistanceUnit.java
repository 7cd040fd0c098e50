/*
 * Three distance units, parsed by name with Meters as the fallback.
 */
package app.distance;

public enum DistanceUnit {
    Meters,
    Miles,
    NauticalMiles;

    public static DistanceUnit fromName(String name) {
        try {
            // A null name or one that does not exactly match a constant throws, and is caught.
            return DistanceUnit.valueOf(name);
        } catch (Exception e) {
            return DistanceUnit.Meters;
        }
    }
}
