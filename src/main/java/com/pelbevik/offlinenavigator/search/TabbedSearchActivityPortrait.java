/*
 * Hosts three search tabs, Google search, Google places search and Yelp search, with a TabHost for
 * the headers and a ViewPager for the fragment pages. Tabs and fragments are added in the same
 * order, so a tab index equals a page position. onTabChanged and onPageSelected each move the
 * other widget to the matching index. The selected tab's tag, which is its label text, is saved
 * and restored across recreation, and an advertisement layout is paused, resumed and hidden
 * alongside the lifecycle.
 */
package com.pelbevik.offlinenavigator.search;

import app.ExitHelper;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelbevik.offlinenavigator.R;

import app.base.FragmentListPagerAdapter;
import app.base.LabelHolder;
import app.base.PortraitAppCompatActivity;
import app.base.TabHelper;
import app.distance.MapUtils;
import app.marker.LocationItem;
import app.search.GoogleSearchFragment;
import app.search.PlacesSearchFragment;
import app.search.YelpSearchFragment;

import java.util.HashMap;
import java.util.Vector;

/**
 * 
 *         This will handle both Google Places & Yelp search
 * 
 */
public class TabbedSearchActivityPortrait extends PortraitAppCompatActivity implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	// Tabs & UI stuff
	public TabHost tabHost;
	/**
	 * Maps each tab label to its LabelHolder; labels are also the tab tags, so two equal label
	 * strings would share one entry.
	 */
	public HashMap<String, LabelHolder> tabs = new HashMap<String, LabelHolder>();

	public FragmentListPagerAdapter pagerAdapter;
	public ViewPager viewPager;

	// Advertisement banner
	public LinearLayout advertisementLayout;

	// Contains data passed to activity through intent
	public LocationItem markerData = null;
	/**
	 * Optional search-near location from the extras; stays null when it is absent or there are no
	 * extras.
	 */
	public LocationItem markerDataNear=null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_search_layout);

		Bundle extras = getIntent().getExtras();
		markerData =  app.createCurrentLocationMarker(TabbedSearchActivityPortrait.this);

		// adding advertisement to activity
		this.advertisementLayout = (LinearLayout) findViewById(R.id.advertisementLayout);
		// The ad layout is hidden as soon as it is found, and again on every resume.
		MapUtils.hideAdvertisementOnUiThread(TabbedSearchActivityPortrait.this,
				this.advertisementLayout, null);

		if (extras != null) {
			markerDataNear = (LocationItem) extras.get("markerDataSearchNear");
		}

		// Set Tabs
		String labelGoogleSearch = getString(R.string.str_tab_google_search);
		String labelGoogleSearchNear = getString(R.string.str_tab_google_places_search);
		String labelYelpSearch = getString(R.string.str_tab_yelp_search);

		this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added, because this TabHost is found by id rather than
		// hosted by a TabActivity.
		this.tabHost.setup();
		
		View googleTab = getLayoutInflater().inflate(R.layout.offlinenavigator_tab_indicator_holo,
				tabHost.getTabWidget(), false);
		TextView googleLabel = (TextView) googleTab.findViewById(android.R.id.title);
		googleLabel.setText(labelGoogleSearch);
		googleLabel.setVisibility(View.VISIBLE);

		View placesTab = getLayoutInflater().inflate(R.layout.offlinenavigator_tab_indicator_holo,
				tabHost.getTabWidget(), false);
		TextView placesLabel = (TextView) placesTab.findViewById(android.R.id.title);
		placesLabel.setText(labelGoogleSearchNear);
		placesLabel.setVisibility(View.VISIBLE);


		// The Yelp indicator sets only its icon; its title view is left as inflated.
		View yelpTab = getLayoutInflater().inflate(R.layout.offlinenavigator_tab_indicator_holo,
				tabHost.getTabWidget(), false);
		ImageView yelpIcon = (ImageView) yelpTab.findViewById(android.R.id.icon);
		yelpIcon.setImageDrawable(getResources().getDrawable(R.drawable.yelp_logo));
		yelpIcon.setVisibility(View.VISIBLE);

		ImageView googleIcon = (ImageView) googleTab.findViewById(android.R.id.icon);
		googleIcon.setImageDrawable(getResources().getDrawable(R.drawable.powered_by_google_dark));
		googleIcon.setVisibility(View.VISIBLE);

		// The Google logo's inflated layout params are replaced with WRAP_CONTENT ones carrying a
		// 4 dp bottom margin; the places tab below gets the same.
		int googleMargin = MapUtils.dpToPx(4);
		LinearLayout.LayoutParams googleIconParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		googleIconParams.setMargins(0, 0, 0, googleMargin);
		googleIcon.setLayoutParams(googleIconParams);

		ImageView placesIcon = (ImageView) placesTab.findViewById(android.R.id.icon);
		placesIcon.setImageDrawable(getResources().getDrawable(R.drawable.powered_by_google_dark));
		placesIcon.setVisibility(View.VISIBLE);

		int placesMargin = MapUtils.dpToPx(4);
		LinearLayout.LayoutParams placesIconParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		placesIconParams.setMargins(0, 0, 0, placesMargin);
		placesIcon.setLayoutParams(placesIconParams);


		TabHost.TabSpec tabSpec;
		LabelHolder tabLabel;

		// Each tab spec uses its label as tag, which onSaveInstanceState stores and
		// onRestoreInstanceState looks up.
		tabSpec = tabHost.newTabSpec(labelGoogleSearch).setIndicator(googleTab);
		tabLabel = new LabelHolder(labelGoogleSearch);
		TabHelper.addTab(this,tabHost, tabSpec);
		this.tabs.put(tabLabel.label, tabLabel);


		tabSpec = tabHost.newTabSpec(labelGoogleSearchNear).setIndicator(placesTab);
		tabLabel = new LabelHolder(labelGoogleSearchNear);
		TabHelper.addTab(this,tabHost, tabSpec);
		this.tabs.put(tabLabel.label, tabLabel);


		tabSpec = tabHost.newTabSpec(labelYelpSearch).setIndicator(yelpTab);
		tabLabel = new LabelHolder(labelYelpSearch);
		TabHelper.addTab(this,tabHost, tabSpec);
		this.tabs.put(tabLabel.label, tabLabel);

		// End Tabs
		tabHost.setOnTabChangedListener(this);


		// Add Fragments
		Vector<Fragment> fragments = new Vector<>();
		// Create the fragments the adapter will return, one for each tab.
		fragments.add(Fragment.instantiate(this, GoogleSearchFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, PlacesSearchFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, YelpSearchFragment.class.getName()));

		// The adapter pages through fragments in list order, matching the tab order: 0 Google
		// search, 1 Google places, 2 Yelp.
		pagerAdapter = new FragmentListPagerAdapter(super.getSupportFragmentManager(), fragments);

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) super.findViewById(R.id.tabviewpager);
		viewPager.setAdapter(pagerAdapter);
		// Swipes update the tab through onPageSelected; tab taps update the page through
		// onTabChanged.
		viewPager.setOnPageChangeListener(this);

		Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
		if (toolBar != null) {
			super.setSupportActionBar(toolBar);
			super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			super.getSupportActionBar().setHomeButtonEnabled(true);
		}

	}


	@Override
	public void onResume() {
		super.onResume();
		// The ad is resumed, the title set, and the ad then hidden, all within the same call.
		MapUtils.resumeAdvertisement(TabbedSearchActivityPortrait.this.advertisementLayout);
		
		StringBuilder appName = new StringBuilder();
		appName.append(getString(R.string.app_name));
		appName.append(" : ");
		appName.append(getString(R.string.str_activity_title_search_menu));
		setTitle(appName.toString());
		MapUtils.hideAdvertisement(this.advertisementLayout, TabbedSearchActivityPortrait.this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	@Override
	public void onPageSelected(int position) {
		// The page position equals the tab index because both were built in the same order.
		this.tabHost.setCurrentTab(position);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MapUtils.hideAdvertisement(TabbedSearchActivityPortrait.this.advertisementLayout, TabbedSearchActivityPortrait.this);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED, null);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the ad that onResume resumes.
		MapUtils.pauseAdvertisement(TabbedSearchActivityPortrait.this.advertisementLayout);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Runs before super so the tab saved under the "tab" key is selected by its tag.
			this.tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the tag of the selected tab, which is its label text.
		savedInstanceState.putString("tab", this.tabHost.getCurrentTabTag());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Reads the current index instead of using tabId, so the page follows by position.
		int pos = this.tabHost.getCurrentTab();
		this.viewPager.setCurrentItem(pos);
	}

	@Override
	public void onBackPressed(){
		// Each back press pops one back-stack entry. Only when none remain does ExitHelper.onActivityExit()
		// run, and the screen closes.
		if(getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStack();
		else {
			ExitHelper.onActivityExit();
			finish();
		}

	}

}
