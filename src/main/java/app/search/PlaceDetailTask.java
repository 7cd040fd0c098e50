/*
 * Fetches the details of one place off the UI thread through a PlacesApi client and passes them to
 * a Callback on the UI thread. Cancelling the task also cancels the client's request.
 */
package app.search;

import android.content.Context;
import android.os.AsyncTask;

import places.PlacesApi;
import places.model.PlaceDetails;
import places.model.PlaceItem;
import places.model.PlacesStatusCode;
import places.model.PlaceDetailsResponse;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PlaceDetailTask extends AsyncTask<PlaceItem, Void, PlaceDetails> {

    public PlacesApi client;
    public Callback listener;

    /**
     * The context is not stored.
     */
    public PlaceDetailTask(Context context, Callback listener, PlacesApi client) {
        this.listener = listener;
        this.client = client;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public PlaceDetails doInBackground(PlaceItem... places) {
        // Stays null for null arguments, any exception, or a status other than OK.
        PlaceDetails result = null;
        if (places != null) {
            PlaceDetailsResponse response;
            try {
                // Only the first PlaceItem is looked up; any others are ignored.
                response = client.getPlaceDetails(places[0].placeId);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            if (response.status == PlacesStatusCode.Status.OK) {
                result = response.details;
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(PlaceDetails result) {

        if (!isCancelled()) {
            if(listener != null) {
                // result may be null, so the callback must handle a missing place.
                listener.onResult(result);
            }
        }
    }

    @Override
    public void onCancelled() {
        client.cancel();
    }

    public interface Callback {

        void onResult(PlaceDetails details);
    }
}
