/*
 * Holds a search bar and a child RemediesListFragment that shows search results. The first
 * non-empty search creates and adds the child fragment; every later search reloads that same child
 * with a new URL. Picking a result stores the result list in AppStatus and asks the hosting
 * activity, through FragmentCallback, to show details for that position.
 */
package com.calrozo.cureit.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.ui.SearchBar;

import java.util.List;

public class SearchFragment extends BaseFragment implements RemediesListFragment.RemediesFragmentListener {
	
	/**
	 * Set in onAttach from the hosting activity, which must implement FragmentCallback; the client
	 * and app status for the results list come from it.
	 */
	private FragmentCallback callback;
	private RemediesListFragment resultsFragment;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (FragmentCallback)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_screen, null);
		SearchBar searchBar = (SearchBar) v.findViewById(R.id.searchBar);
		searchBar.setListener(new SearchBar.SearchBarListener() {
			
			@Override
			public void onTextChanged(String newText) {}
			
			@Override
			public void onSearch(String newText) {
				if(!TextUtils.isEmpty(newText)){
					// The text is one segment of the URL path, so spaces and reserved characters are
					// encoded.
					newText = Uri.encode(newText);
					String url = String.format("http://api.remedies.example/remedyservice/json/remedies/search/%s", newText);
					// The results fragment is created once; after that, searches only change the
					// URL it loads.
					if(resultsFragment == null)
						addFragment(newText);
					else
						resultsFragment.refresh(url);
				}
			}
		});//end of listener
		searchBar.getEditText().requestFocus();
		return v;
	}
	
	/**
	 * query is already URL-encoded by onSearch and is placed into the same search URL pattern.
	 */
	private void addFragment(String query){
		resultsFragment = RemediesListFragment.newInstance(String.format("http://api.remedies.example/remedyservice/json/remedies/search/%s", query), false, false, callback.getServerClient(), callback.getAppStatus(), null, this);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, resultsFragment).commit();
	}

	@Override
	public void onRemediesActivated() {}

	@Override
	public void onRemedySelected(List<Remedy> remedies, int selectedPos) {
		// The whole result list is stored so the details screen can open the chosen item by its
		// index.
		callback.getAppStatus().setCurrentRemedies(remedies);
		callback.showDetailsFragment(selectedPos);
	}

	@Override
	public boolean onSingleRemedy() {
		return false;
	}
}
