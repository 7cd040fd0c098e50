/*
 * Searches places from typed text through a remote autocomplete service, then lets the user pick
 * one to open, navigate to or save. performSearch checks connectivity and input, then runs the
 * adapter's AddressFilter. Its worker-thread step fetches the JSON predictions and parses them
 * into PlaceInfo items, publishResults swaps them into the adapter on the UI thread, and
 * onFilterComplete hides the progress layout. Tapping a row stores selectedItem and opens a
 * context menu whose result arrives in onActivityResult, which sets pendingAction, shows a
 * progress dialog and geocodes the item; onLatLngResolved then saves or returns it. selectedItem,
 * pendingAction and addressTask are shared by these callbacks and reset on failure or cancel.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.pelbevik.offlinenavigator.utils.ClearableAutoCompleteTextView;
import com.google.android.gms.maps.model.LatLng;

import app.dialog.ProgressDialogFragment;
import app.distance.GeocodeTask;
import app.distance.MapUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleSearchFragment extends SearchFragment
		implements Filter.FilterListener, GeocodeTask.LatLngCallback,
		ProgressDialogFragment.ProgressListener,
		ClearableAutoCompleteTextView.OnEmptyStateListener
{
	private TextView emptyView;
	private ListView resultsList;
	private ResultsAdapter adapter;
	private ClearableAutoCompleteTextView searchEditText;
	private ImageButton searchButton;

	/**
	 * Row tapped last; onActivityResult and onLatLngResolved both read it, so it must stay set
	 * until geocoding ends.
	 */
	private PlaceInfo selectedItem = null;
	// action chosen in the context menu, -1 when none is pending
	private int pendingAction = -1;
	
	private GeocodeTask addressTask = null;
	
	public void performSearch()
	{
		// Checked before the input is read, so an offline user gets the toast even with an empty
		// field.
		if(!MapUtils.isNetworkConnected(getActivity()))
		{
			OfflineNavigatorApplication.showToast(getActivity(), getString(R.string.str_search_error_internet),
					true);
			return;
		}
		
		String input = searchEditText.getText().toString();
		if(TextUtils.isEmpty(input)) {
			return;
		}
		hideKeyboard();
		// A fresh filter is built per search; results arrive asynchronously and end in
		// onFilterComplete on this fragment.
		adapter.new AddressFilter().filter(input, this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if(adapter != null && adapter.items != null) {
			// Stored under "listItems", the key onCreateView reads back when it first builds the
			// view.
			outState.putParcelableArrayList("listItems", adapter.items);
		}
	}
	
	@Override
	public void onFilterComplete(int count)
	{
		if(getActivity() != null) {
			// Hides the progress layout that performFiltering showed; skipped when the fragment
			// has no activity.
			getActivity().runOnUiThread(new ProgressVisibilityTask(this, false));
		}
	}
	
	public void lookupAddress(PlaceInfo item)
	{
		// The query is the name plus the display address, e.g. name "A" and displayAddress "B, C"
		// give "A, B, C"; an empty displayAddress gives just "A".
		StringBuilder address = new StringBuilder();
		address.append(item.name);
		
		if(!TextUtils.isEmpty(item.displayAddress))
		{
			address.append(", ");
			address.append(item.displayAddress);
		}
		
		// The task reference is kept so onProgressCancelled can stop it.
		addressTask = new GeocodeTask(getActivity(), this);
		addressTask.execute(address.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		if(container == null) {
			return null;
		}
		
		// The inflated view and all its listeners are built once; a later call reuses the same
		// view and only detaches it from the container.
		if(contentView == null)
		{
			contentView = inflater
					.inflate(R.layout.tab_google_search, container, false);
			adapter = new ResultsAdapter(getActivity());
			
			searchEditText = (ClearableAutoCompleteTextView) contentView
					.findViewById(R.id.et_google_search);
			
			searchEditText.setOnEditorActionListener(new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event)
				{
					if(actionId == EditorInfo.IME_ACTION_SEARCH) {
						performSearch();
						return true;
					}
					
					return false;
				}
			});
			
			progressLayout = (LinearLayout) contentView
					.findViewById(R.id.linlaHeaderProgress);
			
			searchEditText.setOnEmptyStateChanged(this);
			
			// associate address results with list view
			resultsList = (ListView) contentView.findViewById(R.id.lv_results);
			resultsList.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					selectedItem = (PlaceInfo) parent
							.getItemAtPosition(position);
					
					if(selectedItem != null) {
						showContextMenu(selectedItem.name, false);
					}
				}
			});
			
			searchButton = (ImageButton) contentView
					.findViewById(R.id.buttonSearch);
			searchButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					performSearch();
				}
			});
			
			resultsList.setAdapter(adapter);
			
			// Saved results are restored only on this first build, replacing the adapter's empty
			// list.
			if(savedInstanceState != null)
			{
				// get results from previous search, if available
				ArrayList<PlaceInfo> items = savedInstanceState
						.getParcelableArrayList("listItems");
				
				if(items != null)
				{
					adapter.items = items;
					adapter.notifyDataSetChanged();
				}
			}
			
			emptyView = (TextView) contentView.findViewById(R.id.empty_search);
			resultsList.setEmptyView(emptyView);
			// The argument is ignored by onEmptyStateChanged, so this call just sets the initial
			// search button state from the current text.
			onEmptyStateChanged(true);
		}
		else
		{
			container.removeView(contentView);
		}
		
		return contentView;
	}
	
	@Override
	public void onLatLngResolved(LatLng latlng)
	{
		dismissProgressDialog();
		addressTask = null;
		
		// A failed geocode, or a selection cleared by cancel, ends in an error toast and a full
		// reset of the pending state.
		if(latlng == null || selectedItem == null)
		{
			OfflineNavigatorApplication.showToast(getActivity(), getResources().getString(
					R.string.str_location_error_location), true);
			selectedItem = null;
			pendingAction = -1;
		}
		else
		{
			selectedItem.latitude = latlng.latitude;
			selectedItem.longitude = latlng.longitude;
			
			// 3: save the location
			if(pendingAction == 3)
			{
				saveLocation(getActivity(), selectedItem);
			}
			else
			{
				finishWithResult(pendingAction, selectedItem);
			}
		}
	}
	
	@Override
	public void onProgressCancelled()
	{
		/*
		 * user canceled, reset state
		 */
		selectedItem = null;
		pendingAction = -1;
		
		// cancel(true) may interrupt the running lookup; nulling the field keeps a later cancel
		// from touching a finished task.
		if(addressTask != null) {
			addressTask.cancel(true);
			addressTask = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only request code 0 is handled, and without a selected row there is nothing to act on.
		if(requestCode != 0) {
			return;
		}
		if(selectedItem == null) {
			return;
		}
		
		// map the context menu result to the pending action
		switch(resultCode)
		{
			case 0:
				
				// When GPS is off this returns with no dialog and no lookup, while selectedItem
				// stays set.
				if(!ensureGpsEnabled()) {
					return;
				}
				pendingAction = 2;
				showProgressDialog(getResources().getString(
						R.string.str_progress_dialog_title_opening_location),
						true);
				break;
			
			case 1:
				
				pendingAction = 1;
				showProgressDialog(getResources().getString(
						R.string.str_progress_dialog_title_opening_location),
						true);
				break;
			
			case 3:
				
				pendingAction = 3;
				showProgressDialog(getResources().getString(
						R.string.str_progress_dialog_title_saving_location),
						false);
				break;
			
			default:
				
				return;
		}
		
		// Reached only after a progress dialog is shown, so onLatLngResolved can dismiss it or
		// onProgressCancelled can stop the task.
		lookupAddress(selectedItem);
	}
	
	@Override
	public void onEmptyStateChanged(boolean isEmpty)
	{
		// The parameter is overwritten, so the button always follows the current text whatever
		// value the caller passes.
		isEmpty = TextUtils.isEmpty(searchEditText.getText().toString());
		searchButton.setEnabled(!isEmpty);
	}

	/**
	 * Rows live in items rather than ArrayAdapter's own storage, so getCount and getItem are
	 * overridden to read it, and each search replaces the whole list.
	 */
	private class ResultsAdapter extends ArrayAdapter<PlaceInfo> implements
			Filterable
	{
		@SuppressWarnings("hiding")
		ArrayList<PlaceInfo> items = new ArrayList<PlaceInfo>();
		
		public ResultsAdapter(Context context)
		{
			super(context, R.layout.google_search_list_item);
		}
		
		@Override
		public int getCount()
		{
			return items.size();
		}
		
		@Override
		public PlaceInfo getItem(int position)
		{
			// A position past the end returns null instead of throwing.
			return position >= items.size() ? null : items.get(position);
		}
		
		@Override
		public Filter getFilter()
		{
			return new AddressFilter();
		}
		
		/**
		 * The first term becomes the name and the rest, joined by ", ", form displayAddress; e.g.
		 * values "A", "B", "C" give name "A" and displayAddress "B, C". Null or empty terms give a
		 * blank PlaceInfo, and any JSON error gives null.
		 */
		private PlaceInfo parseAddress(JSONArray terms)
		{
			PlaceInfo result = new PlaceInfo();
			if(terms == null || terms.length() <= 0) {
				return result;
			}
			
			StringBuilder address = new StringBuilder();
			try
			{
				for(int i = 0; i < terms.length(); i++)
				{
					JSONObject term = terms.getJSONObject(i);
					String text = term.getString("value");
					
					if(i == 0) {
						result.name = text;
					}
					else
					{
						if(address.length() > 0) {
							address.append(", ");
						}
						
						address.append(text);
					}
				}
				
				result.displayAddress = address.toString();
			}
			catch(Exception e) {
				return null;
			}
			
			return result;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			final PlaceInfo item;
			
			try
			{
				item = getItem(position);
				ViewHolder holder;
				
				// A new row is inflated once with a ViewHolder in its tag; recycled rows reuse
				// that holder and skip findViewById.
				if(convertView == null)
				{
					LayoutInflater inflater = LayoutInflater
							.from(getContext());
					view = inflater.inflate(
							R.layout.google_search_two_line_address_list_item,
							parent, false);

					holder = new ViewHolder();
					holder.firstLine = (TextView) view
							.findViewById(R.id.tv_google_search_item_first_line);
					holder.secondLine = (TextView) view
							.findViewById(R.id.tv_google_search_item_second_line);

					view.setTag(holder);
				}
				else
				{
					view = convertView;
					holder = (ViewHolder) view.getTag();
				}
				
				holder.firstLine.setText(item.name);
				holder.secondLine.setText(item.displayAddress);
			}
			catch(NullPointerException npe)
			{
				// A failure while binding a row is printed and the view returned as it stands,
				// which is null if inflation never happened.
				npe.printStackTrace();
			}
			catch(Exception cce)
			{
				cce.printStackTrace();
			}
			
			return view;
		}
		
		final class ViewHolder
		{
			TextView firstLine;
			TextView secondLine;
		}
		
		class AddressFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults filterResults = new FilterResults();
				
				// A null constraint yields FilterResults with null values, which publishResults
				// treats as no results and leaves items unchanged.
				if(constraint != null)
				{
					if(getActivity() != null) {
						getActivity().runOnUiThread(new ProgressVisibilityTask(
								GoogleSearchFragment.this, true));
					}
					// This runs on the filter's worker thread, so the progress layout is shown by
					// posting to the UI thread. The list stays local until publishResults hands it
					// to the adapter on the UI thread; a null result becomes an empty list.
					ArrayList<PlaceInfo> items = autocompleteForPlaces(constraint.toString());
					if(items == null) {
						items = new ArrayList<PlaceInfo>();
					}
					
					filterResults.values = items;
					filterResults.count = items.size();
				}
				return filterResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results)
			{
				// A non-null list replaces items; a count of zero invalidates the data set so the
				// list shows its empty view.
				if(results != null && results.values != null) {
					items = (ArrayList<PlaceInfo>) results.values;
				}
				if(results != null && results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}

			//Search for places based on user input
			private ArrayList<PlaceInfo> autocompleteForPlaces(
					String input)
			{
				HttpURLConnection conn = null;
				ArrayList<PlaceInfo> resultList = null;
				StringBuilder jsonResults = new StringBuilder();

				try
				{
					// The URL is built from string resources in a fixed order, with the input
					// URL-encoded as UTF-8 at the end.
					StringBuilder sb = new StringBuilder(getString(R.string.str_places_api_base))
							.append(getString(R.string.str_places_folder_autocomplete))
							.append(getString(R.string.str_places_folder_json))
							.append(getString(R.string.str_places_url_part_key))
							.append(getString(R.string.str_places_api_key))
							.append(getString(R.string.str_places_url_part_input))
							.append(URLEncoder.encode(input, "utf8"));

					URL url = new URL(sb.toString());

					conn = (HttpURLConnection) url.openConnection();
					InputStreamReader in = new InputStreamReader(
							conn.getInputStream());

					// Load the results into a StringBuilder
					int read;
					char[] buff = new char[1024];
					// Reads up to 1024 chars at a time until the stream ends.
					while((read = in.read(buff)) != -1) {
						jsonResults.append(buff, 0, read);
					}
				}
				catch(MalformedURLException e) {
					// A malformed URL or an I/O failure returns null, which performFiltering turns
					// into an empty list; other exceptions fall through to parsing whatever text
					// was read.
					return resultList;
				}
				catch(IOException e) {
					return resultList;
				}
				catch(Exception e) {}
				finally
				{
					// The connection is closed on every path, early returns included.
					if(conn != null) {
						conn.disconnect();
					}
				}

				try
				{
					JSONObject obj = new JSONObject(jsonResults.toString());
					JSONArray predsJsonArray = obj.getJSONArray("predictions");

					if(predsJsonArray == null) {
						return resultList;
					}

					int len = predsJsonArray.length();
					// Each prediction with a terms array adds one parseAddress result, which may
					// be null. A parse error stops the loop and returns the entries gathered so
					// far, or null if it failed before this list was created.
					resultList = new ArrayList<PlaceInfo>(len);

					// Extract the Place descriptions from the results
					for(int i = 0; i < predsJsonArray.length(); i++)
					{
						JSONObject prediction = predsJsonArray.getJSONObject(i);
						if(prediction == null) {
							continue;
						}

						JSONArray terms = prediction.getJSONArray("terms");
						if(terms != null) {
							resultList.add(parseAddress(terms));
						}
					}
				}
				catch(Exception e) {}
				return resultList;
			}
		}
	}
}
