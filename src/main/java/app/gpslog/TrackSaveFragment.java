/*
 * Holds a background task that reads a track from a TrackSource and writes it into the gpslog
 * table and its items. The task reports start, progress, cancellation and the result to the host
 * activity. The fragment is retained across activity recreation so the task survives, and onAttach
 * rebinds the listener to each new activity. onDestroy cancels the task and drops the listener.
 */
package app.gpslog;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.track.read.TrackSource;
import app.marker.DatabaseHolder;
import app.marker.GpsLog;
import app.marker.GpsLogItem;

public class TrackSaveFragment extends Fragment
{
	public TrackSource stats = null;
	public SaveTrackTask saveTask = null;
	public SaveTrackListener listener;

	public interface SaveTrackListener
	{
		public void onSaveStarted();
		public void onProgress(int progress);
		public void onSaveCancelled();
		public void onSaved(Boolean result, TrackSource source);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (saveTask != null)
		{
			saveTask.cancel(true);
			saveTask = null;
		}
		listener = null;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement SaveTrackListener, or this cast throws.
		listener = (SaveTrackListener)activity;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }
	
	public class SaveTrackTask extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		public void onPreExecute()
		{
			if (listener != null)
				listener.onSaveStarted();
		}

		@Override
		public Boolean doInBackground(Void...voids)
		{
			// stays null when there is nothing to save from
			Boolean result = null;
			if (stats != null)
			{
				if (stats.read())
				{
					// Logs of two points or fewer are not saved. For example, 3 points are stored,
					// while 2 give false.
					if ((stats.track != null) && (stats.track.logItems.size() > 2))
					{
						SQLiteOpenHelper dbHelper = DatabaseHolder.INSTANCE.helper;
						GpsLog log = stats.track;
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("name", log.name);
						values.put("distance", Integer.valueOf(0));
						values.put("time", Long.valueOf(log.date.getTime()));
						// The row id from insert is copied to each item so the items refer to this
						// log; SQLite returns -1 when the insert fails.
						log.logId = db.insert("gpslog", null, values);
						for (GpsLogItem item : stats.track.logItems)
						{
							item.logId = stats.track.logId;
							DatabaseHolder.INSTANCE.helper.saveLogItem(item);
						}
						return true;
					}
				}
				result = false;
			}
			
			// Null means no source was set and false means nothing was stored, so onSaved must
			// handle a null result.
			return result;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			if (listener != null)
				listener.onProgress(progress[0]);
		}

		@Override
		public void onPostExecute(Boolean result)
		{
			if ((listener != null) && (isCancelled() == false))
			{
				listener.onSaved(result, stats);
			}
		}

		@Override
		public void onCancelled()
		{
			if (listener != null)
				listener.onSaveCancelled();
		}
	}
}
