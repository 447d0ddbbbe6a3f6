/*
 * Shows remedies fetched from a URL through ServerClient, either in one load or page by page with
 * pull-from-end loading. fragmentRemedies is the data behind the adapter and is shared with
 * AppStatus: it is adopted from AppStatus when the activity is created, and published back after
 * every load or broadcast update. Instances come from newInstance, which sets all configuration;
 * onCreateView wires the views, and onActivityCreated creates the adapter, registers the
 * "REFRESH_REMEDY" receiver and requests the first page. A load with a single result hands control
 * to the listener's onSingleRemedy instead of updating the list.
 */
package com.calrozo.cureit.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.network.ServerClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class RemediesListFragment extends BaseFragment {

	private RemediesFragmentListener listener;
	private PullToRefreshListView pullToRefreshListView;
	private RemediesAdapter adapter;
	private String url;
	/**
	 * Number of pages already shown, 0 before the first load; getCount works out how many rows to
	 * show from it.
	 */
	private int currentPage = 0;
	/**
	 * Rows per page, read in onActivityCreated from a dimension resource and truncated to int;
	 * refreshRemedies and getCount divide by it, so it must be non-zero.
	 */
	private int remediesPerPage;
	/**
	 * Starts as the newInstance value, but each load rewrites it according to the size of its
	 * result.
	 */
	private boolean pullToRefreshEnabled;
	private boolean serverRequiresUserId;
	private List<Remedy> fragmentRemedies = new ArrayList<Remedy>();
	private ServerClient serverClient;
	private AppStatus appStatus;
	private String emptyText;
	private TextView errorView;
	private ViewGroup loadingBox;
	private RefreshListener refreshListener;

	public static RemediesListFragment newInstance(String url,
			boolean pullToRefreshEnabled, boolean serverRequiresUserId,
			ServerClient client, AppStatus status, String emptyText,
			RemediesFragmentListener listener) {
		RemediesListFragment f = new RemediesListFragment();
		f.url = url;
		f.serverClient = client;
		f.appStatus = status;
		f.pullToRefreshEnabled = pullToRefreshEnabled;
		f.serverRequiresUserId = serverRequiresUserId;
		f.listener = listener;
		f.emptyText = emptyText;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.remedies_fragment, null);
		loadingBox = (ViewGroup) v.findViewById(R.id.loadingBox);
		errorView = (TextView) v.findViewById(R.id.errorMsg);
		if (emptyText != null) {
			errorView.setText(emptyText);
		}
		setupPullToRefresh(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tells the host this list is the current screen, then invalidates the adapter so every
		// row is rebuilt from fragmentRemedies.
		listener.onRemediesActivated();
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new RemediesAdapter();
		pullToRefreshListView.setAdapter(adapter);
		remediesPerPage = (int) getResources().getDimension(
				R.dimen.remedies_per_page);
		// The old list is emptied before AppStatus's list is adopted, unless both are the same
		// object, which then stays as it is. With no list in AppStatus the emptied one is kept, as
		// in softRefresh, so clear() has a list to empty.
		if (fragmentRemedies != appStatus.getCurrentRemedies())
			fragmentRemedies.clear();
		if (appStatus.getCurrentRemedies() != null) {
			fragmentRemedies = appStatus.getCurrentRemedies();
		}
		refreshListener = new RefreshListener();
		IntentFilter filter = new IntentFilter(
				"REFRESH_REMEDY");
		// Registered here and unregistered in onDestroyView, so a view built again registers once.
		getActivity().registerReceiver(refreshListener, filter);
		// Each activity creation restarts at page 0; refreshRemedies may then answer from the
		// adopted list without a request.
		currentPage = 0;
		refreshRemedies(currentPage);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(refreshListener);
	}

	public void setUrl(String url) {
		// A changed URL empties the list so the next load fetches again; an unchanged one keeps
		// the cached rows. url must already be non-null.
		if (!this.url.equals(url)) {
			fragmentRemedies.clear();
			this.url = url;
		}
	}

	/**
	 * clear() calls the adapter, so this works only after onActivityCreated.
	 */
	public void refresh(String url) {
		clear();
		this.url = url;
		refreshRemedies(0);
	}

	/**
	 * Adopts the shared list without any request; the adapter is notified only once it exists.
	 */
	public void softRefresh() {
		if (appStatus.getCurrentRemedies() != null) {
			fragmentRemedies = appStatus.getCurrentRemedies();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void clear() {
		currentPage = 0;
		fragmentRemedies.clear();
		adapter.notifyDataSetChanged();
	}

	private void setupPullToRefresh(View parentView) {
		pullToRefreshListView = (PullToRefreshListView) parentView
				.findViewById(R.id.list);
		pullToRefreshListView.setMode((pullToRefreshEnabled ? PullToRefreshBase.Mode.PULL_FROM_END
				: PullToRefreshBase.Mode.DISABLED));
		pullToRefreshListView.setPullToRefreshOverScrollEnabled(true);
		pullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		pullToRefreshListView.setShowViewWhileRefreshing(true);
		pullToRefreshListView.getLoadingLayoutProxy().setPullLabel(
				getString(R.string.pull_to_refresh_text));
		pullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel(
				getString(R.string.release_to_refresh));
		pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
				"Page 1");
		pullToRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The click position is shifted down by one to index fragmentRemedies,
						// which the host receives whole.
						listener.onRemedySelected(fragmentRemedies,
								position - 1);
					}
				});
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Each pull asks for the page after currentPage.
						refreshRemedies(currentPage);
					}
				});
	}

	/**
	 * Answers from the held list when non-paged and non-empty, or when it already holds more than
	 * currentPage+1 pages. For example, with 10 per page, 25 held and currentPage 0, 25/10=2 > 1,
	 * so no request is made.
	 */
	private void refreshRemedies(final int page) {
		if (fragmentRemedies != null
				&& ((!pullToRefreshEnabled && fragmentRemedies.size() > 0)
				|| (fragmentRemedies.size() / remediesPerPage) > currentPage + 1)) {
			loadingBox.setVisibility(View.GONE);
			// onRemediesAvailable receives fragmentRemedies itself: non-paged, it copies it into a
			// fresh list; paged, the add is skipped because the list already holds more pages than
			// are shown.
			pullToRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {

					// Call onRefreshComplete when the list has been refreshed. In paged mode
					// onRemediesAvailable advances the page.
					pullToRefreshListView.onRefreshComplete();
					if (!pullToRefreshEnabled)
						currentPage = currentPage + 1;
					onRemediesAvailable(fragmentRemedies);
				}
			}, 250);
		} else {
			//Show the loading box unless a further page is pulled into a non-empty list
			if(!pullToRefreshEnabled || fragmentRemedies == null || fragmentRemedies.size() == 0){
				loadingBox.setVisibility(View.VISIBLE);
			}
			errorView.setVisibility(View.GONE);
			// Paged loads ask for page currentPage+1; non-paged loads pass -1.
			serverClient.getRemedies(false, url,
					pullToRefreshEnabled ? currentPage + 1 : -1,
					serverRequiresUserId, new ServerClient.ServerResponseListener() {

						@Override
						public void onResponse(boolean success, Object result) {
							// Once the screen has been left, its answer must not become the shared
							// list that the next screen adopts.
							if (!isAdded())
								return;
							pullToRefreshListView.onRefreshComplete();
							if (success) {
								errorView.setVisibility(View.GONE);
								onRemediesAvailable((List<Remedy>) result);
							} else {
								errorView.setVisibility(View.VISIBLE);
								onRemediesAvailable(new ArrayList<Remedy>());
							}
						}
					});
		}
	}

	/**
	 * Publishes url and list to AppStatus before the single-result check, so onSingleRemedy's
	 * detail screen finds them.
	 */
	private void onRemediesAvailable(List<Remedy> remedies) {
		if (fragmentRemedies == null) {
			fragmentRemedies = new ArrayList<Remedy>();
		}
		loadingBox.setVisibility(View.GONE);
		// Non-paged loads replace the list instead of appending.
		if (!pullToRefreshEnabled) {
			fragmentRemedies = new ArrayList<Remedy>();
		}

		// Appends only when the list holds no more pages than shown. For example, with 10 per
		// page, 10 held and currentPage 1, 10/10=1 <= 1, so the next page is added.
		if ((fragmentRemedies.size() == 0)
				|| ((fragmentRemedies.size() / remediesPerPage) <= currentPage)) {
			fragmentRemedies.addAll(remedies);
		}
		appStatus.setCurrentRemediesUrl(url);
		appStatus.setCurrentRemedies(fragmentRemedies);
		if (remedies.size() == 1 && listener.onSingleRemedy()) {
			// This is single result. Proceed to details screen
			return;
		}
		adapter.notifyDataSetChanged();
		pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
				"Page " + (currentPage + 1));

		if (pullToRefreshEnabled)
			currentPage++;

		// A result of at most one page turns paging off; a larger one turns pull-from-end loading
		// on.
		if (remedies.size() <= remediesPerPage) {
			pullToRefreshEnabled = false;
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		} else {
			pullToRefreshEnabled = true;
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
	}

	private class RemediesAdapter extends ArrayAdapter<Remedy> {

		public RemediesAdapter() {
			super(getActivity(), -1);
		}

		/**
		 * Shows everything when it fits one page; otherwise one page plus one more for each page
		 * from 2 to currentPage, capped at the size. For example, with 10 per page, 25 held and
		 * currentPage 3: 10, then 20, then 25.
		 */
		@Override
		public int getCount() {
			int total = 0;
			if (fragmentRemedies != null && fragmentRemedies.size() != 0) {
				if (fragmentRemedies.size() <= remediesPerPage
						|| currentPage == -1) {
					total = fragmentRemedies.size();
				} else {
					total = remediesPerPage;
					for (int i = 2; i <= currentPage; i++) {
						if ((remediesPerPage + total) > fragmentRemedies
								.size()) {
							total += (fragmentRemedies.size() - total);
						} else {
							total += remediesPerPage;
						}
					}
				}
			}
			return total;
		}

		@Override
		public Remedy getItem(int position) {
			return fragmentRemedies.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(
						R.layout.remedies_fragment_list_entry, null);
			}

			Remedy remedy = getItem(position);

			TextView tv = (TextView) convertView.findViewById(R.id.name);
			tv.setText(remedy.Name);

			tv = (TextView) convertView.findViewById(R.id.ailment);
			// The second line shows the first ailment's name, or the description when there are no
			// ailments.
			if (remedy.Ailments == null || remedy.Ailments.size() <= 0) {
				tv.setText(remedy.Description);
			} else {
				tv.setText(remedy.Ailments.get(0).Name);
			}

			tv = (TextView) convertView.findViewById(R.id.likes);
			tv.setText(remedy.NoOfLikes + "");

			tv = (TextView) convertView.findViewById(R.id.dislikes);
			tv.setText(String.valueOf(remedy.NoOfDislikes));

			tv = (TextView) convertView.findViewById(R.id.comments);
			tv.setText(String.valueOf(remedy.NoOfComments));

			convertView.invalidate();

			return convertView;
		}

	}

	public static interface RemediesFragmentListener {
		public void onRemediesActivated();

		public void onRemedySelected(List<Remedy> remedies, int selectedPos);

		public boolean onSingleRemedy();
	}

	private class RefreshListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each remedy whose GUID equals the "guid" extra is replaced by restoreRemedy's
			// result; a null extra matches nothing, but the list is still republished and redrawn.
			String guid = intent.getStringExtra("guid");
			if (fragmentRemedies != null) {
				for (int i = 0; i < fragmentRemedies.size(); i++) {
					if (fragmentRemedies.get(i).RemedyGUID.equals(guid)) {
						fragmentRemedies.set(i,
								serverClient.restoreRemedy(guid));
					}
				}
				appStatus.setCurrentRemedies(fragmentRemedies);
				adapter.notifyDataSetInvalidated();
			} else {
				return;
			}
		}
	}

}
