/*
 * Lists the GPS logs stored in the local SQLite database, each with a checkbox, and lets the user
 * sort them, delete or map the checked ones, or import a CSV or GPX track. Each onResume calls
 * loadTracks, which reads every gpslog row and its gpslogitem count, builds a fresh TrackAdapter
 * and reapplies the spinner's sort. Checkbox changes keep the adapter's selectedCount, which
 * enables or disables the Delete and View buttons; Delete asks through ConfirmDialog and acts in
 * onYes. Imports go from the menu through a file picker to onActivityResult and startImport, which
 * runs the fragment's SaveTrackTask; onSaved then reloads the list.
 */
package com.pelbevik.offlinenavigator.gpslog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelbevik.offlinenavigator.MapActivity;
import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

import app.base.PortraitAppCompatActivity;
import app.marker.DatabaseHolder;
import app.marker.GpsLog;
import app.dialog.ConfirmDialog;
import app.gpslog.TrackSaveFragment;
import app.track.read.GpxTrackParser;
import app.track.read.TrackSource;
import app.track.read.UriTrackProbe;
import app.distance.MapUtils;
import app.distance.ScaleMode;
import app.distance.UnitPreferences;
import app.distance.UnitConverter;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrackActivityPortrait extends PortraitAppCompatActivity
        implements View.OnClickListener, ConfirmDialog.ConfirmListener, TrackSaveFragment.SaveTrackListener {

	public LinearLayout adLayout = null;


	/**
	 * Shared with the adapter as the same list object, so sortTracks and ArrayAdapter.remove both
	 * change what the list view shows once notifyDataSetChanged runs.
	 */
	public List<GpsLog> tracks;
	public Button deleteButton;
	public Button viewButton;
	public ListView tracksList;
	public Spinner sortSpinner;
	public TrackAdapter adapter;
	public TextView emptyView;
	public TrackSaveFragment importFragment;
	public LinearLayout progressLayout;

	/**
	 * Rows come straight from the wrapped tracks list, since getCount and getItem read it
	 * directly.
	 */
	public class TrackAdapter extends ArrayAdapter {
		public List<GpsLog> tracks;
		public Context context;
		/**
		 * Number of rows currently checked. Only the checkbox listener changes it, and onYes sets
		 * it back to 0; the Delete and View buttons are enabled only while it is above zero.
		 */
		public int selectedCount = 0;
		@Override
		public int getCount() {
			return tracks.size();
		}

		@Override
		public Object getItem(int position) {
			return tracks.get(position);
		}
		
		public GpsLog getTrack(int position) {
			return tracks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the database logId of each track.
			return tracks.get(position).logId;
		}

		public TrackAdapter(Context context, int textViewResourceId, List<GpsLog> objects) {
			super(context, textViewResourceId, objects);
			this.tracks = objects;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GpsLog o = tracks.get(position);
			ViewHolder holder;
			View v = convertView;
			UnitPreferences result;

			// A new view is inflated only when there is no recycled one, so the checkbox listener
			// is attached once per view and the holder is cached in the view's tag.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.track_list_item, parent, false);
				holder = new ViewHolder();

				holder.nameView= (TextView) v.findViewById(R.id.textViewTrackName);
				holder.checkBox = (CheckBox) v.findViewById(R.id.checkBoxTrack);
				holder.lengthView = (TextView) v.findViewById(R.id.textViewTrackLength);
				holder.iconView = (ImageView)v.findViewById(R.id.imageViewTrackicon);
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The tag holds the row position, which getView sets before calling
						// setChecked, so a recycled checkbox always looks up the item it currently
						// shows.
						Integer position = (Integer)buttonView.getTag(); 
						GpsLog item = TrackAdapter.this.tracks.get(position);
						// rebinding a recycled row fires this too; count only real changes
						if (item.selected == buttonView.isChecked()) {
							return;
						}
						// Example: with two rows checked, selectedCount is 2; unchecking one gives
						// 1 and the buttons stay on, and unchecking the other gives 0, which
						// disables both.
						item.selected = buttonView.isChecked();
						if(buttonView.isChecked()){
							selectedCount ++;
						}else{
							selectedCount --;
						}
						deleteButton.setEnabled(selectedCount>0);
						viewButton.setEnabled(selectedCount>0);
					}
				});
				holder.dateView = (TextView)v.findViewById(R.id.textViewTrackDate);

				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}
			holder.checkBox.setTag(o.logId);
			// itemCount holds the gpslogitem row count set in loadTracks.
			holder.nameView.setText(o.name + " (" + o.itemCount + " logs)");
			holder.dateView.setText(MapUtils.formatDateTime(TrackActivityPortrait.this, o.date));
			// Turns the stored distance into the user's chosen distance unit, then builds the text
			// from a prefix string plus the label and subtitle.
			result = UnitConverter.convert(context,
					TrackActivityPortrait.this.app.settingsHelper.distanceUnit,
					o.distance, ScaleMode.Default);
			holder.lengthView.setText(getString(R.string.yelp_details_distance) + result.label + result.subtitle);
			holder.nameView.setTextColor(Color.WHITE);
			holder.iconView.setImageDrawable(TrackActivityPortrait.this.getResources().getDrawable(R.drawable.gps_log_item));	
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setTag(position);
			// The checkbox takes its state from the item's selected flag, so a recycled row shows
			// the right state; the guard in the listener keeps this call from changing
			// selectedCount.
			holder.checkBox.setChecked(getTrack(position).selected);
			return v;
		}

		public final class ViewHolder {
			public TextView nameView;
			public TextView dateView;
			public TextView lengthView;
			public CheckBox checkBox;
			public ImageView iconView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_layout);
		adLayout = (LinearLayout) findViewById(R.id.advertisementLayout);
		MapUtils.hideAdvertisementOnUiThread(this, adLayout, null);
		FragmentManager fragMgr = getSupportFragmentManager();
		// Looks for the fragment by tag first, so a recreated activity reuses the one already
		// added instead of adding a second.
		importFragment = (TrackSaveFragment) fragMgr.findFragmentByTag("import_track_fragment");
		if (importFragment == null) {
			importFragment = new TrackSaveFragment();
			FragmentTransaction ft = fragMgr.beginTransaction();
			ft.add(importFragment, "import_track_fragment");
			ft.commit();
		}
		progressLayout = (LinearLayout) findViewById(R.id.llImportGpsLogProgress);
		tracksList = (ListView) findViewById(R.id.listTracks);
		// The adapter field is still null here; the list gets its real adapter from loadTracks,
		// which runs in onResume.
		tracksList.setAdapter(adapter);
		tracksList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		tracksList.setItemsCanFocus(true);
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox chk =(CheckBox)view.findViewById(R.id.checkBoxTrack);
				if(chk!=null){
					// The checkbox tag gives the row position, which is used to find the tapped
					// GpsLog and pass it to the detail screen.
					Integer trackPosition = (Integer)chk.getTag(); 
					GpsLog gpslog = tracks.get(trackPosition);
					if(gpslog!=null){
						Intent gpslogIntent = new Intent(TrackActivityPortrait.this, TabbedGpsLogActivityPortrait.class);
						gpslogIntent.putExtra("gpslog",gpslog);
						TrackActivityPortrait.this.startActivity(gpslogIntent);
					}
				}
			}
		});
		deleteButton = (Button) findViewById(R.id.buttonDeleteLogs);
		deleteButton.setOnClickListener(this);
		viewButton = (Button) findViewById(R.id.buttonViewLogs);
		viewButton.setOnClickListener(this);
		// Both buttons start disabled until a checkbox is checked.
		deleteButton.setEnabled(false);
		viewButton.setEnabled(false);
		emptyView = (TextView)findViewById(R.id.empty_tracks);
		tracksList.setEmptyView(emptyView);

		//setup sort spinner
		this.sortSpinner = (Spinner) findViewById(R.id.spinner_sort_order);
		ArrayAdapter<CharSequence> sortSpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.sort_track_strings, R.layout.sort_layout_item);
		sortSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(sortSpinnerAdapter);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner position is the sort order itself: 0 date, 1 name, 2 distance, 3
				// item count.
				sortTracks(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
	    final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolBar);
	    if (mToolbar != null) {
	        setSupportActionBar(mToolbar);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonDeleteLogs) {
			TrackAdapter tr = (TrackAdapter)tracksList.getAdapter();
			String messageText;
			int checked = 0;
			// Counts the checked tracks to word the question: one gets the single-log text, any
			// other count, such as 3, is put into the plural text.
			for (int i = this.tracksList.getCount()-1; i >= 0; i--) {
				GpsLog trlog = tr.getTrack(i);
				if(trlog.selected==true)
					checked++;
			}
			if(checked==1)
				messageText = this.getString(R.string.str_track_delete_single_log_question);
			else
				messageText = String.format(this.getString(R.string.str_track_delete_multiple_log_question),checked);

			ConfirmDialog dlgConfirm=new ConfirmDialog();
			Bundle extras = new Bundle();
			extras.putString("title", this.getString(R.string.str_track_delete_button));
			extras.putString("message", messageText);
			dlgConfirm.setArguments(extras);
			// The answer comes back through onYes, onNo or onCancel.
			dlgConfirm.show(getSupportFragmentManager(),"YesNoCancelDialogFragment");
		} else if (v.getId() == R.id.buttonViewLogs) {
			TrackAdapter tr = (TrackAdapter)tracksList.getAdapter();
			ArrayList<GpsLog> filterLogs=new ArrayList<GpsLog>();
			// Collects the checked logs as a parcelable list for MapActivity, then closes this
			// screen.
			for (int i = 0, count = this.tracksList.getCount(); i < count; i++) {
				GpsLog item = tr.getTrack(i);
				if(item!=null){
					if(item.selected==true){
						filterLogs.add(item);
					}
				}
			}
			Intent mapIntent = new Intent(this,MapActivity.class);
			mapIntent.putParcelableArrayListExtra("gpsLogs",filterLogs);
			startActivity(mapIntent);
			finish();
		}
	}

	public void loadTracks(){
		SQLiteOpenHelper helper = DatabaseHolder.INSTANCE.helper;
		List<GpsLog> result = new ArrayList<GpsLog>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// SELECT * means the column positions read below (id, name, distance, date in
		// milliseconds) depend on the table's column order.
		String selectQuery = "SELECT  * FROM [gpslog]";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
		    do{
				GpsLog trlog = new GpsLog();
				trlog.logId = cursor.getLong(0);
				trlog.name = cursor.getString(1);
				trlog.distance = cursor.getFloat(2) ;
				trlog.date = new Date(cursor.getLong(3));
				result.add(trlog);
				long logId = trlog.logId;
				// Each track gets its own count query, and itemCount ends up holding the number of
				// gpslogitem rows for that log.
				String logitemsQuery = "SELECT  * FROM [gpslogitem] WHERE [logid]=?";
				// The count comes from the cursor's row count over the full matching rows.
				Cursor logitemscursor = db.rawQuery(logitemsQuery, new String[]{String.valueOf(logId)});
				int itemcount = logitemscursor.getCount();
				logitemscursor.close();
				trlog.itemCount =itemcount;
		    } while (cursor.moveToNext());
		}
		cursor.close();
		tracks = result;
		// A new adapter is built on every load, so the checked state and selectedCount always
		// start fresh from the loaded rows, and nothing is checked for Delete or View.
		adapter = new TrackAdapter(this, R.layout.track_list_item, tracks);
		deleteButton.setEnabled(false);
		viewButton.setEnabled(false);
		tracksList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Rows come back in table order, so the current sort is applied again.
		sortTracks(sortSpinner.getSelectedItemPosition());
	}


	@Override
	public void onResume(){
		super.onResume();
		MapUtils.resumeAdvertisement(adLayout);
		MapUtils.hideAdvertisement(adLayout,this);
		// Reloading on every resume means changes made on other screens show when the user comes
		// back.
		loadTracks();
		StringBuilder sb = new StringBuilder();
		sb.append(this.getString(R.string.app_name));
		sb.append(" : ");
		sb.append(this.getString(R.string.str_activity_title_gps_log_list));
		setTitle(sb.toString());
		sortTracks(sortSpinner.getSelectedItemPosition());
	}



	/**
	 * Static entry point that just applies the given order to the given activity.
	 */
	public static void onSortChanged(TrackActivityPortrait listActivity,
			int sortOrder) {
		listActivity.sortTracks(sortOrder);
	}

	@Override
	public void onYes(Bundle extras) {
		TrackAdapter tr = (TrackAdapter)tracksList.getAdapter();
		// Walks backwards because remove shifts later items down; with three tracks and rows 1 and
		// 2 checked, removing 2 first leaves row 1 at the same index.
		for (int i = this.tracksList.getCount()-1; i >= 0; i--) {
			GpsLog trlog = tr.getTrack(i);
			if(trlog.selected == true){
				tr.remove(trlog);
				SQLiteOpenHelper helper = DatabaseHolder.INSTANCE.helper;
				helper.getWritableDatabase().delete("gpslog", "id = ?", new String[] {String.valueOf(trlog.logId)});
			}
		}
		// Every checked row has just been removed, so the count goes back to zero.
		tr.selectedCount = 0;
		deleteButton.setEnabled(false);
		viewButton.setEnabled(false);
		tr.notifyDataSetChanged();
		sortTracks(sortSpinner.getSelectedItemPosition());
	}

	@Override
	public void onNo(Bundle extras) {
		// nothing to do
	}

	@Override
	public void onCancel() {
		// nothing to do
	}

	public final void sortTracks(final int sortOrder) {
		// Sorts the shared list in place: case 0 newest first, 1 by name with String.compareTo, 2
		// longest distance first, 3 most items first; any other order returns 0 and leaves the
		// list as is.
		Collections.sort(tracks, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				int result = 0;
				GpsLog gps1 = (GpsLog)o1;
				GpsLog gps2 = (GpsLog)o2;
				switch (sortOrder) {
				case 0:
					// Equal dates return 0, and Collections.sort is stable, so ties keep their
					// earlier order.
					if(gps1.date.after(gps2.date)){
						result = -1;
					}else if(gps1.date.before(gps2.date)){
						result = 1;
					}
					break;
				case 1:
					result = gps1.name.compareTo(gps2.name);
					break;
				case 2:
					// Example: distances 5.2 and 3.1 give -1, so the 5.2 track comes first.
					if(gps1.distance>gps2.distance){
						result = -1;
					}else if(gps1.distance<gps2.distance){
						result = 1;
					}
					break;
				case 3:
					if(gps1.itemCount>gps2.itemCount){
						result = -1;
					}else if(gps1.itemCount<gps2.itemCount){
						result = 1;
					}
				default:
					break;
				}
				return result;
			}
		});
		((TrackAdapter)tracksList.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TrackSource.TrackFormat fmt = null;
		// request code 2 picks a GPX file, 1 a CSV file
		switch (requestCode) {
		case 2:
			// A cancelled pick or a result without data imports nothing.
			if (resultCode != RESULT_OK || data == null)
				break;
			fmt = TrackSource.TrackFormat.GPX;
			startImport(data.getData(), fmt);
			break;

		case 1:
			if (resultCode != RESULT_OK || data == null)
				break;
			fmt = TrackSource.TrackFormat.CSV;
			startImport(data.getData(), fmt);
			break;

		default:
			break;
		}
	}

	public final void startImport(Uri trackUri, TrackSource.TrackFormat format) {
		TrackSource source = null;

		// The format picks the reader: CSV uses UriTrackProbe, GPX uses GpxTrackParser.
		switch (format) {
		case CSV:
			source = new UriTrackProbe(this, trackUri);
			break;
		case GPX:
			source = new GpxTrackParser(this, trackUri);
			break;
		}
		// The progress layout stays visible until onSaved or onSaveCancelled hides it.
		progressLayout.setVisibility(View.VISIBLE);
		TrackSaveFragment fragment = this.importFragment;
		// The source is set on the fragment before a new SaveTrackTask is made and started, so the
		// task has the track to import.
		fragment.stats = source;
		fragment.saveTask = fragment.new SaveTrackTask();
		fragment.saveTask.execute();
	}

	@Override
	public void onSaveStarted() {
		// nothing to do
	}

	@Override
	public void onSaved(Boolean res, TrackSource lastSource) {
		int resID = R.string.str_import_successful;
		// Only a successful import reloads the list; a toast reports the result either way.
		if (res) {
			loadTracks();
		} else {
			resID = R.string.str_import_unsuccessful;
		}
		OfflineNavigatorApplication.showToast(this, this.getString(resID), true);
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onProgress(int progress) {
		// ignore
	}

	@Override
	public void onSaveCancelled() {
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gpslog_import, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nItemId = item.getItemId();
		Intent in = null;

		switch (nItemId) {
		case android.R.id.home:
			// Up navigation returns RESULT_CANCELED with no data and closes the screen.
			setResult(RESULT_CANCELED, in);
			finish();
			break;
		case R.id.action_import_csv: {
			TrackSource.TrackFormat fmt = TrackSource.TrackFormat.CSV;
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 1);
			break;
		}
		case R.id.action_import_gpx: {
			TrackSource.TrackFormat fmt = TrackSource.TrackFormat.GPX;
			// Request code 2 matches the GPX branch in onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 2);
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Ad handling follows the lifecycle: resumed and hidden in onResume, paused in onPause,
		// hidden again here.
		MapUtils.hideAdvertisement(adLayout,this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MapUtils.pauseAdvertisement(adLayout);
	}
}
