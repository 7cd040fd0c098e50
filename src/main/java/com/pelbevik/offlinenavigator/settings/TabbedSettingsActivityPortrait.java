/*
 * Settings screen that pairs a TabHost with a ViewPager holding two fragments, general settings
 * and map settings. The tab indicators are inflated from a shared layout, and tab index N
 * corresponds to page N of the pager adapter. onTabChanged moves the pager to the selected tab and
 * onPageSelected moves the tab to the swiped page, so the two views stay in step. Leaving with
 * Back saves settings through app.settingsHelper before finishing, and the selected tab's tag is
 * kept across recreation through the instance state bundle.
 */
package com.pelbevik.offlinenavigator.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ExitHelper;
import app.base.FragmentListPagerAdapter;
import app.base.LabelHolder;
import app.base.PortraitAppCompatActivity;
import app.base.TabHelper;
import app.settings.GeneralSettingsFragment;
import app.settings.MapSettingsFragment;

import com.pelbevik.offlinenavigator.R;

import java.util.HashMap;
import java.util.Vector;

public class TabbedSettingsActivityPortrait extends PortraitAppCompatActivity
    implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    // Maintains extra information for each tab
    public HashMap<String, LabelHolder> tabs = new HashMap<String, LabelHolder>();
    public ViewPager viewPager;
    public TabHost tabHost;
    public FragmentListPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabbed_search_layout);

        String generalTab = getString(R.string.str_general_settings_tab_title);
        String mapTab = getString(R.string.str_map_settings_tab_title);
        String unitsTab = getString(R.string.str_units_settings_tab_title);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added when the TabHost comes from findViewById rather
        // than from a TabActivity.
        tabHost.setup();

        // Inflated with attachToRoot false, so the view comes back unattached and can serve as a
        // tab indicator.
        View tabView = getLayoutInflater().inflate(R.layout.offlinenavigator_tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView tv = (TextView) tabView.findViewById(android.R.id.title);
        tv.setVisibility(View.VISIBLE);
        tv.setText(generalTab);

        View mapTabView = getLayoutInflater().inflate(R.layout.offlinenavigator_tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView mapTitleView = (TextView) mapTabView.findViewById(android.R.id.title);
        mapTitleView.setVisibility(View.VISIBLE);
        mapTitleView.setText(mapTab);

        View unitsTabView = getLayoutInflater().inflate(R.layout.offlinenavigator_tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView unitsTitleView = (TextView) unitsTabView.findViewById(android.R.id.title);
        unitsTitleView.setVisibility(View.VISIBLE);
        unitsTitleView.setText(unitsTab);

        // The label string is the tab tag, which onSaveInstanceState stores and
        // onRestoreInstanceState looks up.
        TabHost.TabSpec generalTabInfo = tabHost.newTabSpec(generalTab).setIndicator(tabView);
        LabelHolder generalLabel = new LabelHolder(generalTab);
        TabHelper.addTab(this, tabHost,  generalTabInfo);
        tabs.put(generalLabel.label, generalLabel);

        TabHost.TabSpec mapTabInfo = tabHost.newTabSpec(mapTab).setIndicator(mapTabView);
        LabelHolder mapLabel = new LabelHolder(mapTab);
        TabHelper.addTab(this, tabHost, mapTabInfo);
        tabs.put(mapLabel.label, mapLabel);

        // onTabChanged dereferences viewPager, which is assigned only further down, so no tab
        // switch may reach this listener before then.
        tabHost.setOnTabChangedListener(this);

        Vector<Fragment> fragments = new Vector<Fragment>();

        // Order must match the tabs added above: page 0 is general settings and page 1 is map
        // settings.
        fragments.add(Fragment.instantiate(this, GeneralSettingsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, MapSettingsFragment.class.getName()));

        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) super.findViewById(R.id.tabviewpager);
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(new StringBuilder().append(getString(R.string.app_name)).append(" : ")
                .append(getString(R.string.title_activity_map_type)).toString());
    }

    @Override
    public void onBackPressed() {

        // Settings are written using the application context before the activity finishes.
        app.settingsHelper.save(this.getApplicationContext());

        ExitHelper.onActivityExit();
        finish();

    }

    //------------------------------------------------------------------------------------
    // Manages the state of the view on tab changed
    //------------------------------------------------------------------------------------

    @Override
    public void onTabChanged(final String tabId) {

        int curTab = tabHost.getCurrentTab();

        // Tab index equals page index, so picking the second tab (index 1) shows
        // MapSettingsFragment.
        viewPager.setCurrentItem(curTab);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // Selecting the tab fires onTabChanged, which sets the pager to the index it already
        // shows, so the exchange ends there.
        tabHost.setCurrentTab(i);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Unlike onBackPressed, this path does not save the settings.
                setResult(RESULT_CANCELED, null);
                finish();
                finish();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle state) {
        // The saved tag is the tab's label; restoring it switches the tab, and through
        // onTabChanged the pager, back to the tab that was open.
        if (state != null) tabHost.setCurrentTabByTag(state.getString("tab"));
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("tab", tabHost.getCurrentTabTag()); //save the tab selected
        super.onSaveInstanceState(outState);
    }

}
