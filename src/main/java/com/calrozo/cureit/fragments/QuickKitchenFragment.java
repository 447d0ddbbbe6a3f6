/*
 * Runs a three-step flow inside one child container: an ailment list, then an ingredient picker
 * for the chosen ailment, then the matching remedies, and finally a remedy's detail screen. Each
 * child reports back through its listener interface, and this class builds the next service URL,
 * swaps the child and adjusts the action bar through the hosting activity's FragmentCallback. The
 * children's "activated" callbacks set mode, which decides whether the search bar is shown and
 * which list it filters. onAttach must run before onActivityCreated, because the first child is
 * built from the callback's app status and server client.
 */
package com.calrozo.cureit.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Ailment;
import com.calrozo.cureit.model.Ingredient;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.ui.SearchBar;

import java.lang.reflect.Field;
import java.util.List;

public class QuickKitchenFragment extends BaseFragment implements
		AilmentListFragment.AilmentsFragmentListener,
		IngredientsSelectionFragment.IngredientsFragmentListener,
		RemediesListFragment.RemediesFragmentListener {

	private AilmentListFragment ailmentsFragment;
	private IngredientsSelectionFragment ingredientsFragment;
	private RemediesListFragment remediesFragment;
	/**
	 * Set from the hosting activity in onAttach; the cast throws ClassCastException if the
	 * activity does not implement FragmentCallback.
	 */
	private FragmentCallback callback;

	private SearchBar searchBar;

	private enum Mode {
		Ailment, Ingredient, Remedies
	}

	/**
	 * Starts at Ailment to match the first child shown; after that only updateUi changes it.
	 */
	private Mode mode = Mode.Ailment;
	private Ailment selectedAilment;
	private BaseFragment currentFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.quick, null);
		searchBar = (SearchBar) v.findViewById(R.id.searchBar);
		searchBar.setHint(getString(R.string.search));
		// Typing and submitting both run the same filter on the current mode's list.
		searchBar.setListener(new SearchBar.SearchBarListener() {
			
			@Override
			public void onTextChanged(String newText) {
				filterCurrentScreen(newText);
				
			}
			
			@Override
			public void onSearch(String newText) {
				filterCurrentScreen(newText);
				
			}
		});
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (FragmentCallback) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// By this point onAttach has set callback and onCreateView has inflated the layout holding
		// fragment_container.
		ailmentsFragment = AilmentListFragment.newInstance(
				callback.getAppStatus(), callback.getServerClient(), this,
				false);
		setInitialFragment(R.id.fragment_container, ailmentsFragment, "ailments");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Sets the support Fragment's private child manager field to null, so a later
		// getChildFragmentManager call builds a new manager instead of reusing the one from the
		// detached activity; if the field is missing or inaccessible, nothing happens.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
	}
	
	/**
	 * Any mode other than Ailment filters the ingredients list's adapter, and a list with no
	 * adapter is skipped.
	 */
	private void filterCurrentScreen(String query){
    	ArrayAdapter adapter;
    	if(mode == Mode.Ailment){
    		//Ailments
    		adapter = ailmentsFragment.getListAdapter();
    	}else{
    		//Ingredients
    		adapter = ingredientsFragment.getListAdapter();
    	}
    	
    	if(adapter != null){
    		adapter.getFilter().filter(query);
    	}
    }

	@Override
	public void onAilmentSelected(Ailment ailment) {
		searchBar.hideKeyboard();
		searchBar.setText("");
		currentFragment = null;
		selectedAilment = ailment;
		String url = String
				.format("http://api.remedies.example/remedyservice/json/ingredients/ailmentguid/%s",
						ailment.AilmentGUID);
		// The ingredients child is created once and reused; later picks only point it at the new
		// ailment's URL.
		if (ingredientsFragment == null) {
			ingredientsFragment = IngredientsSelectionFragment.newInstance(
					callback.getAppStatus(), callback.getServerClient(), url,
					this);
		} else {
			ingredientsFragment.setUrl(url);
		}
		callback.setActionBarTitle(getString(R.string.what_do_you_have));
		callback.showActionbarBackKey(true);
		replaceCurrentFragment(R.id.fragment_container, ingredientsFragment,
				"ingredients");
	}

	@Override
	public void onIngredientsSelected(List<Ingredient> ingredients) {
		searchBar.setText("");
		currentFragment = null;
		// Holds the ailment GUID plus three ingredient ids, padded with "0", so at most three
		// ingredients fit; for example, one ingredient "12" gives [guid, "12", "0", "0"].
		String[] params = new String[4];
		params[0] = selectedAilment.AilmentGUID;
		for (int i = 0; i < ingredients.size(); i++) {
			params[i + 1] = ingredients.get(i).IngredientId;
		}
		if (ingredients.size() < 3) {
			for (int i = ingredients.size(); i < 3; i++) {
				params[i + 1] = "0";
			}
		}
		// The String[] is passed as the Object varargs, so its four entries fill the four %s slots
		// in order.
		String url = String
				.format("http://api.remedies.example/remedyservice/json/remedies/matches/%s/%s/%s/%s",
						params);
		// The list shown before is dropped, as an ailment click does, so the matches are fetched.
		callback.getAppStatus().setCurrentRemedies(null);
		// Reused like the ingredients child; setUrl keeps the cached list only when the URL is
		// unchanged.
		if (remediesFragment == null) {
			remediesFragment = RemediesListFragment.newInstance(url, false,
					false, callback.getServerClient(), callback.getAppStatus(),
					null, this);
		} else {
			remediesFragment.setUrl(url);
		}
		callback.setActionBarTitle(getString(R.string.remedies));
		replaceCurrentFragment(R.id.fragment_container, remediesFragment,
				"remedies");
	}

	@Override
	public void onAilmentsActivated() {
		currentFragment = null;
		updateUi(Mode.Ailment);
	}

	@Override
	public void onRemediesActivated() {
		currentFragment = null;
		updateUi(Mode.Remedies);
	}

	@Override
	public void onIngredientsActivated() {
		currentFragment = null;
		updateUi(Mode.Ingredient);
	}

	/**
	 * The search bar is visible only on the ailment list; the other two screens hide it and show
	 * the back key.
	 */
	private void updateUi(Mode mode) {
		this.mode = mode;
		searchBar.setText("");
		switch (mode) {
		case Ailment:
			searchBar.setVisibility(View.VISIBLE);
			callback.showActionbarBackKey(false);
			callback.setActionBarTitle(getString(R.string.select_ailment));
			break;
		case Ingredient:
			searchBar.setVisibility(View.GONE);
			callback.showActionbarBackKey(true);
			callback.setActionBarTitle(getString(R.string.what_do_you_have));
			break;
		case Remedies:
			searchBar.setVisibility(View.GONE);
			callback.showActionbarBackKey(true);
			callback.setActionBarTitle(getString(R.string.remedies));
			break;
		}
	}

	/**
	 * Returns false when the child back stack is empty, so the caller handles the back press
	 * itself.
	 */
	@Override
	public boolean onBack() {
		FragmentManager fm = getChildFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate();
			return true;
		}
		return false;
	}

	/**
	 * The full list goes into AppStatus, while DetailFragment receives only the position within
	 * it.
	 */
	@Override
	public void onRemedySelected(List<Remedy> remedies, int selectedPos) {
		callback.getAppStatus().setCurrentRemedies(remedies);
		callback.setActionBarTitle(getString(R.string.remedies));
		callback.showActionbarBackKey(true);
		currentFragment = DetailFragment.newInstance(selectedPos);
		replaceCurrentFragment(R.id.fragment_container, currentFragment,
				"remedies");
	}

	/**
	 * popBackStack is queued rather than run at once; position 0 is the only remedy, and returning
	 * true stops RemediesListFragment from updating its list afterwards.
	 */
	@Override
	public boolean onSingleRemedy() {
		getChildFragmentManager().popBackStack();
		callback.setActionBarTitle(getString(R.string.remedies));
		callback.showActionbarBackKey(true);
		currentFragment = DetailFragment.newInstance(0);
		replaceCurrentFragment(R.id.fragment_container, currentFragment,
				"remedies");
		return true;
	}

}
