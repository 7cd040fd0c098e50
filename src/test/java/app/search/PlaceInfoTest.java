/*
 * Checks that PlaceInfo builds its full address as the business name followed by its address
 * parts, joined with commas, when the second and third address lines are unset.
 */
package app.search;

import static org.junit.Assert.assertEquals;

import com.yelp.fusion.client.models.Business;
import com.yelp.fusion.client.models.Coordinates;
import com.yelp.fusion.client.models.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlaceInfoTest {

    @Test
    public void aBusinessWithoutSecondAndThirdAddressLinesGetsAPlainFullAddress() {
        Business cafe = new Business();
        cafe.name = "Cafe";
        cafe.coordinates = new Coordinates();
        cafe.location = new Location();
        cafe.location.address1 = "1 High St";
        cafe.location.city = "Oslo";
        cafe.location.displayAddress = new ArrayList<>(List.of("1 High St", "Oslo"));
        assertEquals("Cafe, 1 High St, Oslo", new PlaceInfo(cafe).fullAddress);
    }
}
