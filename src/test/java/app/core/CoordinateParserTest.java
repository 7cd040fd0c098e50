/*
 * Checks that CoordinateParser reads decimal degrees and degree–minute–second text with hemisphere
 * letters before or after the numbers, and that a failed parse keeps the previous latitude and
 * longitude.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordinateParserTest {

    @Test
    public void decimalDegreesKeepTheirSigns() {
        CoordinateParser parser = new CoordinateParser();
        assertTrue(parser.parse(" -33.8688, 151.2093 "));
        assertEquals(-33.8688, parser.latitude, 1e-9);
        assertEquals(151.2093, parser.longitude, 1e-9);
    }

    @Test
    public void degreesMinutesSecondsTakeTheirHemispheres() {
        CoordinateParser parser = new CoordinateParser();
        assertTrue(parser.parse("40 26 46N, 79 58 56W"));
        // 40 + 26/60 + 46/3600 = 40.44611, and 79°58'56" gives 79.98222, which W makes negative.
        assertEquals(40.44611, parser.latitude, 1e-5);
        assertEquals(-79.98222, parser.longitude, 1e-5);

        assertTrue(parser.parse("S 10 30, E 20 15"));
        // With no seconds given, S 10 30 is -(10 + 30/60) = -10.5 and E 20 15 is 20 + 15/60 =
        // 20.25.
        assertEquals(-10.5, parser.latitude, 1e-9);
        assertEquals(20.25, parser.longitude, 1e-9);
    }

    @Test
    public void textThatIsNoCoordinateIsRejectedAndChangesNothing() {
        CoordinateParser parser = new CoordinateParser();
        assertTrue(parser.parse("1.5, 2.5"));
        assertFalse(parser.parse("Eiffel tower"));
        // A single number with no second coordinate is rejected as well.
        assertFalse(parser.parse("48.85"));
        assertEquals(1.5, parser.latitude, 1e-9);
        assertEquals(2.5, parser.longitude, 1e-9);
    }
}
