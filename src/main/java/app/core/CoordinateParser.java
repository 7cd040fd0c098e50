/*
 * Parses a text pair of latitude and longitude into signed decimal degrees. Each coordinate may be
 * decimal, degrees and minutes, or degrees, minutes and seconds, with an optional hemisphere
 * letter or sign before or after it. On success parse stores the results in the public latitude
 * and longitude fields and returns true. On failure it returns false and leaves both fields as
 * they were. equals and hashCode compare those two stored values.
 */
package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordinateParser {
    public Double latitude = 0.0;
    public Double longitude = 0.0;

    public Boolean parse(String coordinate) {
        // matches() must cover the whole string, so leading and trailing spaces are trimmed first.
        coordinate = coordinate.replaceAll("^\\s+", "");
        coordinate = coordinate.replaceAll("\\s+$", "");
        // Groups 1 to 5 are the latitude: an optional leading hemisphere, degrees, optional
        // minutes, optional seconds and an optional trailing hemisphere. A comma or single
        // whitespace separates them from groups 6 to 10, which hold the same parts of the
        // longitude.
        String pattern =
                "([NSEW+-]{1})?\\s?([0-9\\.]{1,})\\s?([0-9\\.]{1,})?" +
                        "\\s?([0-9\\.]{1,})?([NSEW+-]{1})?\\s?[\\,\\s]{1}\\s?" +
                        "([NSEW+-]{1})?\\s?([0-9\\.]{1,})\\s?([0-9\\.]{1,})?" +
                        "\\s?([0-9\\.]{1,})?([NSEW+-]{1})?";
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(coordinate);
        if(m.matches()) {

            String latHemi = "N"; // default
            Double latDeg;
            Double latMin;
            Double latSec;
            String longHemi = "E"; // default
            Double longDeg;
            Double longMin;
            Double longSec;

            if(m.group(1)!=null)
                latHemi = m.group(1);
            if(m.group(2)!=null)
                latDeg = parseNumber(m.group(2));
            else latDeg = null;
            if(m.group(3)!=null)
                latMin = parseNumber(m.group(3));
            else latMin = null;
            if(m.group(4)!=null)
                latSec = parseNumber(m.group(4));
            else latSec = null;
            // If group 1 already gave the latitude's hemisphere, a trailing letter in group 5 is
            // taken as the longitude's. Otherwise it belongs to the latitude.
            if(m.group(5)!=null)
                if(m.group(1)!=null && m.group(5)!=null)
                    longHemi = m.group(5);
                else latHemi = m.group(5);
            if(m.group(6)!=null)
                longHemi = m.group(6);
            if(m.group(7)!=null)
                longDeg = parseNumber(m.group(7));
            else longDeg = null;
            if(m.group(8)!=null)
                longMin = parseNumber(m.group(8));
            else longMin = null;
            if(m.group(9)!=null)
                longSec = parseNumber(m.group(9));
            else longSec = null;
            // Group 10 is read last, so a trailing longitude hemisphere overrides a leading one.
            if(m.group(10)!=null)
                longHemi = m.group(10);

            // The form is picked from the latitude parts alone. The longitude keeps every part it
            // has, and missing parts count as 0. "40 26 46N, 79 58 56W" gives 40.44611, -79.98222.
            if(latDeg!=null && latMin!=null && latSec!=null) {
                latitude = dmsToDegrees(latDeg, latMin, latSec, latHemi);
                longitude = dmsToDegrees(longDeg, longMin, longSec, longHemi);
                return true; } else
            if(latDeg!=null && latMin!=null && latSec==null) {
                latitude = dmToDegrees(latDeg, latMin, latHemi);
                longitude = dmsToDegrees(longDeg, longMin, longSec, longHemi);
                return true; } else
            if(latDeg!=null && latMin==null && latSec==null) {
                latitude = latDeg;
                if(latHemi.equalsIgnoreCase("S") || latHemi.equalsIgnoreCase("-"))
                    latitude = -latitude;
                // "E" stops dmsToDegrees from negating, so the W or minus sign is applied once
                // below. For "-33.86, 151.21" the result is -33.86 and 151.21.
                longitude = dmsToDegrees(longDeg, longMin, longSec, "E");
                if(longHemi.equalsIgnoreCase("W") || longHemi.equalsIgnoreCase("-"))
                    longitude = -longitude;
                return true; }

        }
        // No field is written on this path.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Only exact CoordinateParser instances can be equal. A subclass instance never is.
        if(obj.getClass()!=CoordinateParser.class)
            return false;
        final CoordinateParser other = (CoordinateParser) obj;
        return other.latitude.equals(latitude) && other.longitude.equals(longitude);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + (this.latitude != null ? this.latitude.hashCode() : 0);
        hash = 59 * hash + (this.longitude != null ? this.longitude.hashCode() : 0);
        return hash;
    }

    /**
     * Null parts count as 0. The result is degrees plus minutes/60 plus seconds/3600, negated for
     * S, W or "-". For example, 12, 30, null and "S" give -12.5.
     */
    public final Double dmsToDegrees(Double degree, Double minute, Double second, String hemi) {
        Double dd, mm, ss;
        Double deg = 0.0;
        if(degree==null) dd = deg; else dd = degree;
        if(minute==null) mm = deg; else mm = minute;
        if(second==null) ss = deg; else ss = second;
        deg = dd;
        deg += mm/60.0;
        deg += ss/3600.0;
        if(hemi.equalsIgnoreCase("S") || hemi.equalsIgnoreCase("W") || hemi.equalsIgnoreCase("-"))
            deg = -deg;
        return deg;
    }

    /**
     * Works like dmsToDegrees without seconds. For example, 45, 15 and "N" give 45.25.
     */
    public final Double dmToDegrees(Double degree, Double minute, String hemi) {
        Double dd, mm;
        Double deg = 0.0;
        if(degree==null) dd = deg; else dd = degree;
        if(minute==null) mm = deg; else mm = minute;
        deg = dd;
        deg += mm/60.0;
        if(hemi.equalsIgnoreCase("S") || hemi.equalsIgnoreCase("W") || hemi.equalsIgnoreCase("-"))
            deg = -deg;
        return deg;
    }

    /**
     * The regex accepts any run of digits and dots, so text such as "1.2.3" reaches this method.
     * It becomes 0.0 instead of throwing.
     */
    public final Double parseNumber(String num) {
        Double value;
        try {
            value = Double.parseDouble(num);
        } catch(Exception ex) {
            value = 0.0;
        }
        return value;
    }
}
