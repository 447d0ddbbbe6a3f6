/*
 * Hosts the app's main screen: a left navigation drawer with eight entries, a custom action bar
 * whose left slot shows either the drawer button or a back arrow, and one content frame where
 * fragments are swapped. onCreate builds the shared ServerClient and AppStatus first, because the
 * drawer entries' fragments are created with them. It then builds the drawer, which sets the
 * content view, and the action bar, and finally adds a BrowseFragment. Drawer taps, showPopular
 * and onRemedySelected all go through replaceCurrentFragment, which tracks currentFragment so that
 * onBackPressed can ask that fragment first.
 */
package com.calrozo.cureit.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calrozo.cureit.AppConstants;
import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.CureItApp;
import com.calrozo.cureit.R;
import com.calrozo.cureit.RateTheApp;
import com.calrozo.cureit.fragments.BaseFragment;
import com.calrozo.cureit.fragments.BrowseFragment;
import com.calrozo.cureit.fragments.CommunityFragment;
import com.calrozo.cureit.fragments.DetailFragment;
import com.calrozo.cureit.fragments.QuickKitchenFragment;
import com.calrozo.cureit.fragments.RemediesListFragment;
import com.calrozo.cureit.fragments.SearchFragment;
import com.calrozo.cureit.fragments.SettingsFragment;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.ui.Utils;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class HomeScreen extends SherlockFragmentActivity implements
		BaseFragment.FragmentCallback, RemediesListFragment.RemediesFragmentListener {

	private HomeAdapter adapter;
	private ImageView actionbarBack, drawerButton;
	/**
	 * The fragment last put in the content frame. onBackPressed asks it first, and it is updated
	 * on every add, replace or pop.
	 */
	private BaseFragment currentFragment;
	private DrawerLayout drawerLayout;
	/**
	 * Filled once by initCategories before the adapter is built. Its order fixes the drawer
	 * positions, from 0 for the latest list to 7 for settings.
	 */
	private List<HomeConfig> categories = new ArrayList<HomeConfig>();

	protected FragmentManager fragmentManager;
	protected ServerClient serverClient;
	protected AppStatus appStatus;
	protected MenuItem searchMenuAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screens are built afresh below, so no saved fragment is restored: those fragments get
		// their state only from newInstance, and the initial BrowseFragment would cover them.
		super.onCreate(null);
		appStatus = ((CureItApp) getApplication()).getAppStatus();
		serverClient = new ServerClient(this, appStatus);
		fragmentManager = getSupportFragmentManager();

		// setupDrawer must run before setInitialFragment because it sets the content view that
		// holds content_frame. It also sets drawerLayout, which the drawer button uses when
		// clicked.
		setupDrawer();
		setupActionBarForBackNavigation(getString(R.string.browse));

		setInitialFragment(new BrowseFragment());
		RateTheApp.app_launched(this);
	}

	@Override
	public void showActionbarBackKey(boolean show) {
		// Exactly one of the two action bar buttons is visible: the back arrow when show is true,
		// the drawer button otherwise.
		drawerButton.setVisibility(show ? View.GONE : View.VISIBLE);
		actionbarBack.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setActionBarTitle(String title) {
		TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
		tv.setText(title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from any started activity ends in the same REFRESH broadcast, including
		// LoginScreen finishing with RESULT_OK or RESULT_CANCELED; request and result codes are
		// not checked.
		Intent intent = new Intent("REFRESH");
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		// The current fragment may consume the press by returning true, and then nothing else
		// happens here.
		if (!currentFragment.onBack()) {
			showActionbarBackKey(false);
			if (fragmentManager.getBackStackEntryCount() > 0) {
				// Back presses go next to the screen that the pop shows again.
				fragmentManager.popBackStackImmediate();
				currentFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.content_frame);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Call the Flurry init
		try {
			// Paired with onEndSession in onStop. Any exception from the analytics calls is
			// swallowed, so it cannot stop the activity from starting or stopping.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		} catch (Exception e) {
		}
	}

	@Override
	public void onStop() {
		// Call the Flurry destroy.
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void setupActionBarForBackNavigation(String title) {
		View customView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		getSupportActionBar().setCustomView(customView);
		drawerButton = (ImageView) customView.findViewById(R.id.drawer);
		drawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The one button toggles the left drawer: it closes the drawer when open and opens
				// it otherwise.
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawers();
				} else {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		actionbarBack = (ImageView) customView.findViewById(R.id.back_button);
		actionbarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tv = (TextView) customView.findViewById(R.id.title);
		tv.setText(title);
	}

	private void setupDrawer() {
		drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.drawer_layout, null);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// categories must be filled before the adapter is created, since the adapter wraps that
		// same list.
		initCategories();
		adapter = new HomeAdapter();
		ListView drawerlist = (ListView) drawerLayout.findViewById(R.id.left_drawer);
		drawerlist.setAdapter(adapter);
		drawerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
					long arg3) {

				drawerLayout.closeDrawers();

				// The screen switch runs 250 ms after the close begins. Clearing the current
				// remedies first means the new screen does not start with a list left by the
				// previous one.
				drawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						appStatus.setCurrentRemedies(null);
						showScreen(position);
					}
				}, 250);

			}
		});
		setContentView(drawerLayout);
	}

	private void showScreen(int listPosition) {
		HomeConfig config = adapter.getItem(listPosition);
		// Reuses the fragment instance built in initCategories, so reopening an entry shows the
		// same object again rather than a fresh one.
		replaceCurrentFragment(config.fragment, config.title);
	}

	private void initCategories() {
		categories
				.add(new HomeConfig(
						RemediesListFragment
								.newInstance(
										"http://api.service.example/remedyservice/json/remedies/newest",
										true, false, serverClient, appStatus, null, this),
						R.string.latest, R.drawable.latest));
		categories.add(new HomeConfig(new BrowseFragment(), R.string.browse, R.drawable.browse));
		categories.add(new HomeConfig(new SearchFragment(), R.string.search, R.drawable.search));
		categories.add(new HomeConfig(new QuickKitchenFragment(), R.string.quick, R.drawable.quick));
		categories
				.add(new HomeConfig(new CommunityFragment(), R.string.community, R.drawable.community));

		// Only the favourites entry gets its own ServerClient and an empty-list message; the other
		// list entries share the activity's serverClient and pass null.
		categories.add(new HomeConfig(RemediesListFragment.newInstance(
				AppConstants.favoritesUrl, false, true,
				new ServerClient(this, appStatus), appStatus, getString(R.string.empty_favs), this),
				R.string.favs, R.drawable.favorite));
		categories.add(new HomeConfig(RemediesListFragment.newInstance(
				"http://api.service.example/remedyservice/json/remedies/popular", false, true,
				serverClient, appStatus, null, this), R.string.popular, R.drawable.popular));
		categories.add(new HomeConfig(new SettingsFragment(), R.string.settings, R.drawable.settings));
	}

	/**
	 * Added without animation or a back stack entry, and called here only by onCreate. It is a
	 * different instance from the drawer's browse entry.
	 */
	public void setInitialFragment(SherlockFragment fragment) {
		currentFragment = (BaseFragment) fragment;
		fragmentManager.beginTransaction().add(R.id.content_frame, fragment, null).commit();
	}

	public void replaceCurrentFragment(SherlockFragment fragment, int newTitleResId) {
		setActionBarTitle(getString(newTitleResId));
		currentFragment = (BaseFragment) fragment;
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		transaction.replace(R.id.content_frame, fragment, null);
		// Only detail screens can be undone with back. Every other replacement discards the
		// previous screen, and the details stacked before it, with their back arrow.
		if (fragment instanceof DetailFragment) {
			transaction.addToBackStack(null);
		} else {
			// popBackStack is asynchronous but is queued before the commit, so the pops run first
			// and the new screen lands on an empty back stack.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			showActionbarBackKey(false);
		}
		transaction.commit();
	}

	private void exportDatabase() {

		try {
			// The export is skipped entirely when external storage is not writable, and any
			// exception is swallowed without a message.
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {
				// Resolved against the data directory, this gives
				// /data/data/com.calrozo.cureit/databases/CUREIT_CACHE_DB. The file is copied to
				// cache.db at the root of external storage.
				String currentDBPath = "//data//com.calrozo.cureit//databases//CUREIT_CACHE_DB";
				String backupDBPath = "cache.db";
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
				
				// Shown whenever storage is writable, including when no database file existed to
				// copy.
				Utils.showMessageBox(
						HomeScreen.this,
						"CureIt",
						"Export OK. Find database in root folder on your SD card");

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Fragments reach the activity's shared client and state through these FragmentCallback
	 * getters.
	 */
	@Override
	public ServerClient getServerClient() {
		return serverClient;
	}

	@Override
	public AppStatus getAppStatus() {
		return appStatus;
	}

	@Override
	public void showPopular() {
		// Unlike the drawer's popular entry, this builds a new fragment on each call, after
		// clearing the current remedies.
		appStatus.setCurrentRemedies(null);
		RemediesListFragment f = RemediesListFragment
				.newInstance(
						"http://api.service.example/remedyservice/json/remedies/popular",
						false, true, serverClient, appStatus, null, this);
		replaceCurrentFragment(f, R.string.popular);
	}
	
	@Override
	public void showDetailsFragment(int pos) {
		DetailFragment f = DetailFragment.newInstance(pos);
		// The back arrow is shown after the replace, since a DetailFragment goes on the back stack
		// and back can undo it.
		replaceCurrentFragment(f, R.string.remedies);
		showActionbarBackKey(true);
	}
	
	@Override
	public void onRemediesActivated() {
	}

	@Override
	public void onRemedySelected(List<Remedy> remedies, int selectedPos) {
		// The full list is stored in appStatus, and DetailFragment receives only selectedPos as an
		// index into it.
		appStatus.setCurrentRemedies(remedies);
		showDetailsFragment(selectedPos);
	}

	@Override
	public boolean onSingleRemedy() {
		return false;
	}

	private class HomeAdapter extends ArrayAdapter<HomeConfig> {

		public HomeAdapter() {
			// Passes -1 as the row layout because getView below inflates its own rows.
			super(HomeScreen.this, -1, categories);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is never reused.
			View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.home_screen_list_item, null);
			HomeConfig config = getItem(position);
			ImageView img = (ImageView) v.findViewById(R.id.img);
			TextView title = (TextView) v.findViewById(R.id.name);
			img.setImageResource(config.icon);
			title.setText(config.title);
			return v;
		}

	}

	private class HomeConfig {
		BaseFragment fragment;
		/**
		 * Both are resource ids: a string for the drawer label and action bar title, and a
		 * drawable for the row icon.
		 */
		int title, icon;

		public HomeConfig(BaseFragment f, int title, int icon) {
			this.fragment = f;
			this.title = title;
			this.icon = icon;
		}

	}

}
