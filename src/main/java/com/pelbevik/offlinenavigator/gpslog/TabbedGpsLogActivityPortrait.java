/*
 * Shows a GPS log in two tabs, track statistics and a chart, and keeps a TabHost and a ViewPager
 * in step through each other's change callbacks. The log arrives in the launching intent, and if
 * it carries no items they are loaded from the database. When the user leaves, the activity asks
 * whether to save a pending name change. It also exports the log to a file in a format picked from
 * the options menu, and answers the confirm and export dialogs through their listener callbacks.
 * The ad layout is paused, resumed and hidden along with the lifecycle.
 */
package com.pelbevik.offlinenavigator.gpslog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

import app.base.FragmentListPagerAdapter;
import app.base.LabelHolder;
import app.base.PortraitAppCompatActivity;
import app.base.TabHelper;
import app.dialog.ConfirmDialog;
import app.dialog.ExportDialogFragment;
import app.dialog.MessageDialogFragment;
import app.distance.MapUtils;
import app.marker.DatabaseHolder;
import app.marker.GpsLog;
import app.marker.GpsLogItem;
import app.gpslog.TrackChartFragment;
import app.gpslog.TrackInfoFragment;
import app.track.write.GpxFileWriter;
import app.track.write.NoopTrackWriter;
import app.track.write.TrackWriter;
import app.track.write.TrackWriter.WriteFormat;

import java.io.File;
import java.sql.Date;
import java.util.HashMap;
import java.util.Vector;

public class TabbedGpsLogActivityPortrait extends PortraitAppCompatActivity implements
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, ConfirmDialog.ConfirmListener,
        ExportDialogFragment.ExportListener, MessageDialogFragment.MessageListener {
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MapUtils.hideAdvertisement(adLayout, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MapUtils.pauseAdvertisement(adLayout);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MapUtils.resumeAdvertisement(adLayout);
		// The ad is resumed and then hidden at once, matching the hide done in onCreate.
		MapUtils.hideAdvertisement(adLayout, this);
	}	

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		// The saved tag is applied before the base call; tabHost is set by then because onCreate
		// runs first.
		if (savedInstanceState != null) {
			this.tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Tab tags are the localized labels, so the saved value names the tab by its label text.
		outState.putString("tab", this.tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_search_layout);
		
		adLayout = (LinearLayout)findViewById(R.id.advertisementLayout);
		MapUtils.hideAdvertisementOnUiThread(this, adLayout, null);
		
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extra is read untyped and cast, so it must have been stored as a GpsLog.
			this.gpsLog = (GpsLog)extras.get("gpslog");
			
			// If the log has no items, read them from the database
			if (this.gpsLog != null && this.gpsLog.logItems.size() == 0) {
				// The items are loaded through the helper; the query below reads the same rows
				// again only to write each one to the debug log, and none of the items it builds
				// is kept.
				this.gpsLog.logItems = DatabaseHolder.INSTANCE.helper.loadLogItems(this.gpsLog.logId);

				// Log every stored item of this log
				SQLiteOpenHelper helper = DatabaseHolder.INSTANCE.helper;
				String query = "SELECT * FROM [gpslogitem] WHERE [logid] = " + this.gpsLog.logId;
				Cursor cursor = helper.getReadableDatabase().rawQuery(query, null);
				if (cursor.moveToFirst()) {
					do {
						GpsLogItem item = new GpsLogItem();
						// Columns are read by position, so this depends on the table's column
						// order: id, log id, latitude, longitude, time in milliseconds, speed,
						// altitude, bearing, accuracy.
						item.itemId = cursor.getLong(0);
						item.logId = cursor.getLong(1);
						item.latitude = cursor.getFloat(2);
						item.longitude = cursor.getFloat(3);
						item.time = new Date(cursor.getLong(4));
						item.speed = cursor.getFloat(5);
						item.altitude = cursor.getDouble(6);
						item.bearing = cursor.getFloat(7);
						item.accuracy = cursor.getFloat(8);
						Log.d("DatabaseHelper", "Item = " + item.toString());
					} while (cursor.moveToNext());
				}
				// moveToFirst returns false on an empty result, so then no item is built and the
				// cursor is simply closed.
				cursor.close();
			}
		}

		final String progressLabel = getString(R.string.str_tab_gpslog_stats);
		final String overviewLabel = getString(R.string.str_tab_gpslog_graph);

		// Tab initialization
		this.tabHost = (TabHost)findViewById(android.R.id.tabhost);
		this.tabHost.setup();

		View tabIndicator = getLayoutInflater().inflate(R.layout.offlinenavigator_tab_indicator_holo,
				this.tabHost.getTabWidget(), false);
		final TextView title = (TextView)tabIndicator.findViewById(android.R.id.title);
		title.setText(progressLabel);
		title.setVisibility(View.VISIBLE);

		// Each tab's tag is its label, and the label also keys tabInfos, so the two labels must
		// differ for both entries to be kept.
		TabHost.TabSpec progressTabSpec = this.tabHost.newTabSpec(progressLabel).setIndicator(tabIndicator);
		LabelHolder progressInfo = new LabelHolder(progressLabel);
		TabHelper.addTab(this, this.tabHost, progressTabSpec);
		this.tabInfos.put(progressInfo.label, progressInfo);

		tabIndicator = getLayoutInflater().inflate(R.layout.offlinenavigator_tab_indicator_holo,
				this.tabHost.getTabWidget(), false);
		final TextView overviewTitle = (TextView)tabIndicator.findViewById(android.R.id.title);
		overviewTitle.setText(overviewLabel);
		overviewTitle.setVisibility(View.VISIBLE);

		TabHost.TabSpec overviewTabSpec = this.tabHost.newTabSpec(overviewLabel).setIndicator(tabIndicator);
		LabelHolder overviewInfo = new LabelHolder(overviewLabel);
		TabHelper.addTab(this, this.tabHost, overviewTabSpec);
		this.tabInfos.put(overviewInfo.label, overviewInfo);

		this.tabHost.setOnTabChangedListener(this);

		// Tab changes move the pager and page swipes move the tab, both by index, so the fragment
		// order must match the tab order: statistics first, chart second.
		Vector<Fragment> fragmentList = new Vector<Fragment>();
		fragmentList.add(Fragment.instantiate(this, TrackInfoFragment.class.getName()));
		fragmentList.add(Fragment.instantiate(this, TrackChartFragment.class.getName()));

		this.pagerAdapter = new FragmentListPagerAdapter(super.getSupportFragmentManager(), fragmentList);
		this.viewPager = (ViewPager)super.findViewById(R.id.tabviewpager);
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.setOnPageChangeListener(this);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
	    // The toolbar is optional in the layout, and the up button is enabled only when one is
	    // found.
	    if(toolbar != null)
	    {
	      setSupportActionBar(toolbar);
	      getSupportActionBar().setHomeButtonEnabled(true);
	      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}
	
	public LinearLayout adLayout = null;

	@Override
	public void onTabChanged(String tabId) {
		int index = this.tabHost.getCurrentTab();
		this.viewPager.setCurrentItem(index);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		this.tabHost.setCurrentTab(position);
	}

	/**
	 * GPS log.
	 */
	public GpsLog gpsLog;

	/**
	 * Adapter for the view pager.
	 */
	public FragmentListPagerAdapter pagerAdapter;

	public ViewPager viewPager;

	public HashMap<String/* tag */, LabelHolder> tabInfos = new HashMap<String, LabelHolder>();

	public TabHost tabHost;

    /**
     * A confirm dialog appears only when a pending name is set and differs from the log's current
     * name; otherwise leaving goes ahead normally. The name travels in the dialog's params bundle
     * so onYes can read it back.
     */
    @Override
    public void onBackPressed() {
    	if ((this.pendingLogName != null) && (!this.pendingLogName.equals(this.gpsLog.name))) {
    		this.viewPager.setCurrentItem(0);
    		String name = this.pendingLogName;
    		String message = String.format(getResources().getString(R.string.str_gps_log_save_changes), name);
            ConfirmDialog dialog = new ConfirmDialog();
            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.str_save_changes_question));
            args.putString("message", message);
            Bundle params = new Bundle();
            params.putString("logFileName", name);
            args.putBundle("params", params);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "YesNoCancelDialogFragment");
    	} else {
    		super.onBackPressed();
    	}
    }	
    
    /**
     * Stays null until other code sets it, and while it is null, back leaves without asking.
     */
    public String pendingLogName = null;

	@Override
	public void onYes(Bundle bundle) {
		// The bundle holds the name that onBackPressed put into params; it is written to gpsLog
		// and to the gpslog row whose id matches logId. The activity finishes whether or not a
		// bundle arrived.
		if (bundle != null) {
			String logFileName = bundle.getString("logFileName");
			this.gpsLog.name = logFileName;
			SQLiteDatabase database = DatabaseHolder.INSTANCE.helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("name", this.gpsLog.name);
			database.update("gpslog", values, "id = ?", new String[] {String.valueOf(this.gpsLog.logId)});
		}
		finish();
	}

	@Override
	public void onNo(Bundle bundle) {
		// Leaves without saving the pending name.
		finish();		
	}

	@Override
	public void onCancel() {
		// Do nothing
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gpslog_export, menu);
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes with RESULT_CANCELED and, unlike back, does not ask about a pending
                // name.
                setResult(RESULT_CANCELED, null);
                finish();
                return true;
            case R.id.action_export_gpx:
                showExportDialog(WriteFormat.GPX);
            	return true;    		
            case R.id.action_export_csv:
                showExportDialog(WriteFormat.CSV);
            	return true;    		
        }        
    	
    	return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onConfirmed() {
		// Do nothing
	}	    
	
	/**
	 * Needs mounted external storage; without it only an explanatory OK dialog is shown. The
	 * format goes to the dialog as a serializable argument, and the dialog replies through
	 * onExport.
	 */
	public final void showExportDialog(final WriteFormat exportType) {
		if (!MapUtils.isExternalStorageMounted()) {
			MapUtils.showOkDialog(getSupportFragmentManager(), getString(R.string.str_gps_log_export_no_writable_storage_title),
					getString(R.string.str_gps_log_export_no_writable_storage_message));
		} else {
			
			ExportDialogFragment dialog = new ExportDialogFragment();	

			Bundle props = new Bundle();
            props.putSerializable("exportType", exportType);
            dialog.setArguments(props);

			dialog.show(getSupportFragmentManager(), "FileExportDialogFragment");
		}
	}
	
	@Override
    public void onExport(WriteFormat exportType) {
        // The failure text is the default and is replaced only after a successful save; a null
        // file name or a null file ends the export early with it.
        String message = getString(R.string.str_exported_failed);
        String exportFileName = MapUtils.getExportFileName(this, exportType);
        if (exportFileName == null) {
        	OfflineNavigatorApplication.showToast(this, message, true);
        	return;
        }
        
        File exportFile = MapUtils.createExportFile(
        		this, exportFileName, getString(R.string.str_file_export_dialog_filename_and_folder_name));
        if (exportFile == null) {
        	OfflineNavigatorApplication.showToast(this, message, true);
        	return;
        }	        	        

        TrackWriter writer = null;
        
        // The writer is chosen by the enum's ordinal: ordinal 0 gets a NoopTrackWriter and ordinal
        // 1 a GpxFileWriter, and any other ordinal leaves writer null, so the failure toast is
        // shown.
        switch (exportType.ordinal()) {
	        case 0:
	        	writer = new NoopTrackWriter(this, this.gpsLog, exportFile);
	        	break;
	        case 1:
	        	writer = new GpxFileWriter(this, this.gpsLog, exportFile);
	        	break;
        }
        
        if (writer != null && writer.save()) {
        	// On success the toast reports the exported file's path.
        	message = String.format(getString(R.string.str_exported_sucessfully), exportFile.getPath());
        }
        OfflineNavigatorApplication.showToast(this, message, true);		
    }	    	
}
