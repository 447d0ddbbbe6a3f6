package com.calrozo.cureit.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Ailment;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.screens.LoginScreen;

import java.util.ArrayList;
import java.util.List;

// Fragment showing ailments
public class AilmentListFragment extends BaseFragment implements AilmentsAdapter.AilmentsAdapterListener {
	
	// Interface implemented by fragment host
	public interface AilmentsFragmentListener {
		void onAilmentSelected(Ailment ailment);
		void onAilmentsActivated();
	}

	// Field(s)
	private AilmentsFragmentListener listener;
	private ServerClient serverClient;
	private ArrayList<Ailment> ailments;
	private View loadingView;
	private ListView list;
	private AilmentsAdapter adapter;
	private RefreshReceiver receiver;
	private Ailment toFavAilment;
	private boolean showRss;
	private AppStatus appStatus;
	
	/**
	 * Fields are assigned directly rather than through fragment arguments. The listener receives
	 * selection and activation callbacks.
	 */
	public static AilmentListFragment newInstance(AppStatus appStatus, ServerClient serverClient ,AilmentsFragmentListener listener, boolean showRss) {
		
		AilmentListFragment fragment;
		fragment = new AilmentListFragment();
		fragment.serverClient = serverClient;
		fragment.appStatus = appStatus;
		fragment.listener = listener;
		fragment.showRss = showRss;
		return fragment;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ailments_fragment, null);
		loadingView = v.findViewById(R.id.loadingBox);
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				
				// User has selected an ailment
				appStatus.setCurrentRemedies(null);
				Ailment ailment;
				// Returns the filtered row at pos while a filter is active, otherwise the row from
				// the full list.
				ailment = adapter.getFilteredItem(pos);
				if (ailment == null) {
					ailment = ailments.get(pos);
				}
				listener.onAilmentSelected(ailment);
			}
		});
		return v;
	}
	
	// Getter for list adapter
	public AilmentsAdapter getListAdapter() {
		// Null until onCreateView has built the list, so callers must check for null.
		return list != null ? (AilmentsAdapter)list.getAdapter() : null;
	}
	
	// Callback
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires AppStatus to hold an ArrayList; any other List type throws
		// ClassCastException.
		ailments = (ArrayList<Ailment>)appStatus.getCurrentAilments();
		refresh();
		
		// Refresh receiver
		receiver = new RefreshReceiver();
		// Registered here and unregistered in onDestroyView. Keep the two balanced, since each new
		// view registers a fresh receiver.
		getActivity().registerReceiver(receiver, new IntentFilter("AILMENTS"));
	}

	// Callback
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}

	// Show cached ailments, or retrieve them from the server if there are none
	private void refresh() {
		
		// An empty cache counts as missing, so an empty server result causes another request on
		// the next refresh.
		if (ailments == null || ailments.size() == 0) {
			
			serverClient.getAilments(false, new ServerClient.ServerResponseListener() {
				
				@Override
				public void onResponse(boolean success, Object data) {
					// Nothing to show once the screen has been left.
					if (getActivity() == null)
						return;
					
					// On failure or a non-List payload an empty list is shown, which still hides
					// the loading view.
					if (success && data != null && data instanceof List<?>) {
						onAilmentsAvailable((List<Ailment>)data);
					} else {
						onAilmentsAvailable(new ArrayList<Ailment>());
					}
				}
			});
		} else {
			onAilmentsAvailable(ailments);
		}
	}

	// Ailments are available, store them and show them in the list
	private void onAilmentsAvailable(List<Ailment> ailments) {
		
		// The cast requires the server to deliver an ArrayList. The list is stored back in
		// AppStatus so later refreshes reuse it.
		this.ailments = (ArrayList<Ailment>)ailments;
		appStatus.setCurrentAilments(ailments);
		// The adapter is reused. setItems swaps the backing list and clears any active filter.
		if (adapter == null) {
			adapter = new AilmentsAdapter(getActivity(), this.ailments, this, showRss);
		} else {
			adapter.setItems(this.ailments);
		}
		list.setAdapter(adapter);	
		loadingView.setVisibility(View.GONE);
	}
	
	// Callback
	@Override public void onResume() {
		super.onResume();
		// Notify fragment-host that we are activated
		listener.onAilmentsActivated();
	}
	
	// Callback from the AilmentsAdapter class
	@Override
	public void onAddAilmentFavorite(final Ailment ailment) {
		
		// IS the user authenticated?
		if (!appStatus.isUserAuthenticated()) {
			
			// Launch the login screen
			toFavAilment = ailment;
			// Not logged in: the ailment is kept so that onRefresh, triggered by the AILMENTS
			// broadcast, can repeat the request.
			startActivityForResult(new Intent(getActivity(), LoginScreen.class), 0);
		} else {
			
			// Change favorite status for ailment
			serverClient.changeAilmentFavorite(!ailment.isSubscribed, ailment.AilmentGUID, new ServerClient.ServerResponseListener() {
				
				@Override
				public void onResponse(boolean success, Object data) {
					// The local flag is flipped when the server has saved the change, then the
					// list is rebuilt from the cache.
					if (success)
						ailment.isSubscribed = !ailment.isSubscribed; 
					refresh();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	// Continue a pending favorite request, or refresh the list
	private void onRefresh() {
		
		// A pending favorite takes priority over a plain refresh and is consumed once.
		if (toFavAilment != null) {			
			onAddAilmentFavorite(toFavAilment);
			toFavAilment = null;
		} else {
			refresh();
		}
	}
	
	// Receives the AILMENTS broadcast
	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent i) {
			onRefresh();
		}

	};	
}
