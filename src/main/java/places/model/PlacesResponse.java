package places.model;

import java.util.ArrayList;

/**
 * Answer of a search near a point: the places are listed only when status is OK.
 */
public class PlacesResponse {
    public PlacesStatusCode.Status status;
    public ArrayList<PlaceItem> results = new ArrayList<PlaceItem>();
}
