/*
 * Enum singleton that gives callers one shared DatabaseHelper, built from the application context
 * when the enum is first used.
 */
package app.marker;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

public enum DatabaseHolder {
	INSTANCE;

	public DatabaseHelper helper = new DatabaseHelper(OfflineNavigatorApplication.appContext);

    public static DatabaseHolder getInstance(){
		return INSTANCE;
	}

	public DatabaseHelper getHelper(){
		return helper;
	}
}
