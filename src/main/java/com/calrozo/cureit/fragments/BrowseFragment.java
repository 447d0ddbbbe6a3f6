/*
 * Browses ailments and then the remedies of the chosen ailment inside one child container. It
 * starts with the ailment list. Choosing an ailment replaces it with a reused remedies list, and
 * choosing a remedy pushes a detail fragment, each on the back stack that onBack pops. The
 * activation callbacks set currentMode, and updateUi then shows the search bar for ailments or the
 * sort spinner and add-remedy button for remedies. Search text is passed to the ailment adapter's
 * filter. The sort choice is stored in AppSettings and picks the remedies URL. The services come
 * from the host in onAttach, before onActivityCreated uses them.
 */
package com.calrozo.cureit.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrozo.cureit.AppSettings;
import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Ailment;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.screens.AddRemedyScreen;
import com.calrozo.cureit.ui.SearchBar;

import java.lang.reflect.Field;
import java.util.List;

// Container fragment for browsing ailments and their remedies
public class BrowseFragment extends BaseFragment implements AilmentListFragment.AilmentsFragmentListener, RemediesListFragment.RemediesFragmentListener {

	// Field(s)
	private AilmentListFragment ailmentsFragment;
	/**
	 * Created on the first ailment selection and reused afterwards. It is null until then, which
	 * the spinner handler checks.
	 */
	private RemediesListFragment remediesFragment;
	private SearchBar searchBar;
	private Spinner sortSpinner;
	private Button btnAddRemedy;
	private FragmentCallback callback;
	private ServerClient serverClient;
	private AppStatus appStatus;
	private ViewGroup spinnerContainer;
	private ViewGroup addRemedyContainer;
	private BaseFragment currentFragment;
	/**
	 * Set by onAilmentSelected. getRemedyUrl and addRemedy both read its GUID, so they need an
	 * ailment to have been chosen first.
	 */
	private Ailment selectedAilment;
	/**
	 * Null until a child fragment reports activation, and updateUi treats null like Remedies for
	 * the spinner.
	 */
	private Mode currentMode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.browse_screen, null);
		
		// Add remedy button
		btnAddRemedy = (Button)v.findViewById(R.id.add_remedy);
		btnAddRemedy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addRemedy();
			}
		});
		
		// Add remedy container
		addRemedyContainer = (ViewGroup)v.findViewById(R.id.add_remedy_container);
		
		// Search bar
		searchBar = (SearchBar)v.findViewById(R.id.searchBar);
		searchBar.setHint(getString(R.string.search));
		searchBar.setListener(new SearchBar.SearchBarListener() {
			
			@Override
			public void onTextChanged(String newText) {
				AilmentsAdapter ailmentsAdapter;
				// The adapter is null until the ailments have loaded, so text typed earlier
				// filters nothing.
				ailmentsAdapter = ailmentsFragment.getListAdapter();
				if (ailmentsAdapter != null) {
					ailmentsAdapter.getFilter().filter(newText);
				}
			}

			@Override
			public void onSearch(String newText) {
				AilmentsAdapter ailmentsAdapter;
				ailmentsAdapter = ailmentsFragment.getListAdapter();
				if (ailmentsAdapter != null) {
					ailmentsAdapter.getFilter().filter(newText);
				}			
			}
		});
		
		// Spinner with sorting alternatives
		spinnerContainer = (ViewGroup)v.findViewById(R.id.spinner_container);
		sortSpinner = (Spinner)v.findViewById(R.id.sort);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View v,
					int pos, long i) {
				
				// Position 0 means newest first; any other position means most liked. Only a new
				// order sorts: the spinner also reports the remembered one when it is first laid
				// out. Before an ailment is selected there is no list to sort.
				boolean byLikes = pos != 0;
				// Example: with the likes order remembered, the first layout selects position 1,
				// so byLikes is true and matches the stored mode, and no reload happens. A later
				// pick of position 0 differs, so it stores the newest-first order and reloads.
				if (remediesFragment != null && byLikes != (AppSettings.getSortMode(getActivity()) == AppSettings.SortMode.NoOfLikes))
					onSortSelected(byLikes);
				
				// Clear the text of the selected view; there is none yet when layout selects
				if (v != null)
					((TextView)v).setText(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
		
		return v;
	}
	
	// Callback
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FragmentCallback, otherwise this cast throws
		// ClassCastException.
		callback = (FragmentCallback)activity;
		appStatus = callback.getAppStatus();
		serverClient = callback.getServerClient();
	}
	
	// Callback
	// Clears the support library's private mChildFragmentManager field via reflection
	@Override
	public void onDetach() {
		super.onDetach();

		// If the field is missing or inaccessible, the exception is ignored and detaching finishes
		// as usual.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {

		} catch (IllegalAccessException e) {

		}
	}	
	
	// Callback
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Sort spinner
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sort_options, R.layout.sort_spinner);
		sortSpinner.setAdapter(adapter);
		// The spinner starts at the remembered order.
		sortSpinner.setSelection(AppSettings.getSortMode(getActivity()) == AppSettings.SortMode.NoOfLikes ? 1 : 0);
		
		// Ailments fragment
		ailmentsFragment = AilmentListFragment.newInstance(appStatus, serverClient, this, true);
		// It is not on the back stack, so onBack returns false while the ailment list is showing.
		setInitialFragment(R.id.fragment_container, ailmentsFragment, "ailments");
	}

	// User has selected an ailment
	@Override
	public void onAilmentSelected(Ailment ailment) {
		
		searchBar.hideKeyboard();
		// Must be set before getRemedyUrl below, which builds the URL from this ailment's GUID.
		selectedAilment = ailment;
		if (remediesFragment == null) {			
			remediesFragment = RemediesListFragment.newInstance(getRemedyUrl(),
					true, false, serverClient, appStatus, null, this);
		} else {
			// The reused list is emptied first so rows of the previous ailment don't show while
			// the new URL loads.
			remediesFragment.clear();
			remediesFragment.setUrl(getRemedyUrl());
		}
		callback.showActionbarBackKey(true);
		callback.setActionBarTitle(getString(R.string.remedies));
		// This back stack entry is what onBack pops to return to the ailment list.
		replaceCurrentFragment(R.id.fragment_container, remediesFragment, "remedies");
		addRemedyContainer.setVisibility(View.VISIBLE);
	}
	
	// Callback
	@Override
	public void onRemediesActivated() {
		callback.showActionbarBackKey(true);
		currentMode = Mode.Remedies;
		updateUi();
	}

	// Callback
	@Override
	public void onAilmentsActivated() {
		callback.showActionbarBackKey(false);
		currentMode = Mode.Ailments;
		updateUi();
	}
	
	// Update UI based on current mode
	private void updateUi() {
		
		callback.setActionBarTitle(getString(currentMode == Mode.Ailments ? R.string.browse : R.string.remedies));
		addRemedyContainer.setVisibility(currentMode == Mode.Remedies ? View.VISIBLE : View.GONE);
		searchBar.setVisibility(currentMode == Mode.Ailments ? View.VISIBLE : View.GONE);
		// The spinner and add-remedy container show together, in every mode other than Ailments.
		spinnerContainer.setVisibility(currentMode != Mode.Ailments ? View.VISIBLE : View.GONE);
	}

	// Sort order has been selected
	private void onSortSelected(boolean isByMostLiked) {

		// Both branches store the order and reload the current ailment's remedies with the
		// matching URL. Only the likes branch also invalidates the options menu.
		if (isByMostLiked) {
			AppSettings.setSortMode(getActivity(), AppSettings.SortMode.NoOfLikes);
			ActivityCompat.invalidateOptionsMenu(getActivity());
			remediesFragment.refresh(getRemedyUrl());
		} else {
			AppSettings.setSortMode(getActivity(), AppSettings.SortMode.NewestFirst);
			remediesFragment.refresh(getRemedyUrl());
		}
	}

	// Launch add remedy screen
	private void addRemedy() {
		
		Intent intent = new Intent(getActivity(), AddRemedyScreen.class);
		intent.putExtra(AddRemedyScreen.AILMENT_GUID_ID_KEY, selectedAilment.AilmentGUID);
		startActivity(intent);
	}
	
	private String getRemedyUrl() {
		
		AppSettings.SortMode mode = AppSettings.getSortMode(getActivity());
		// Any mode other than NewestFirst selects the likes template, and the ailment GUID fills
		// its %s.
		return String.format(mode == AppSettings.SortMode.NewestFirst ?
				"http://api.sample-host.example/remedyservice/json/remedies/ailmentguid/%s/SortBy/newer"
				: "http://api.sample-host.example/remedyservice/json/remedies/ailmentguid/%s/SortBy/NoOfLikes",
				selectedAilment.AilmentGUID);
	}

	// Callback
	@Override
	public boolean onBack() {
		
		boolean handled = true;
		FragmentManager fm = getChildFragmentManager();
		// Example: with the stack holding the remedies and detail entries (count 2), popping
		// returns to remedies, so the add button shows. With count 1, popping returns to ailments,
		// so it hides.
		if (fm.getBackStackEntryCount() > 0) {
			if (fm.getBackStackEntryCount() > 1) {
				addRemedyContainer.setVisibility(View.VISIBLE);
			} else {
				addRemedyContainer.setVisibility(View.GONE);				
			}			
			currentFragment = null;
			fm.popBackStackImmediate();
			searchBar.setVisibility(currentMode == Mode.Ailments ? View.VISIBLE : View.GONE);
		} else {
			handled = false;
		}
		return handled;
	}

	// User has selected a remedy in a list
	@Override
	public void onRemedySelected(List<Remedy> remedies, int selectedPos) {
		
		appStatus.setCurrentRemedies(remedies);
		searchBar.setVisibility(View.GONE);
		addRemedyContainer.setVisibility(View.GONE);
		callback.setActionBarTitle(getString(R.string.remedies));
		callback.showActionbarBackKey(true);
		// Kept until the next back press clears it.
		currentFragment = DetailFragment.newInstance(selectedPos);
		replaceCurrentFragment(R.id.fragment_container, currentFragment, "details");
	}

	@Override
	public boolean onSingleRemedy() {
		
		// Go directly to detail screen
		callback.showDetailsFragment(0);
		// This pops the remedies entry pushed when the ailment was chosen, while the host shows
		// the first remedy's details. Unlike popBackStackImmediate, this pop runs later.
		getChildFragmentManager().popBackStack();
		return true;
	}
	
	private enum Mode {
		Ailments,
		Remedies
	}
}
