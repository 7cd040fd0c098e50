package app.base;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

/**
 * Adds a tab whose content is an empty view: the pages themselves live in a ViewPager that the
 * tab host only steers.
 */
public final class TabHelper {

    private TabHelper() {
    }

    public static void addTab(final Activity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View view = new View(activity);
                view.setMinimumWidth(0);
                view.setMinimumHeight(0);
                return view;
            }
        });
        tabHost.addTab(tabSpec);
    }
}
