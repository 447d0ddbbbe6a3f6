/*
 * Base class for fragments that place other fragments in a container inside their own view, using
 * the child fragment manager. Replacements go on the back stack so a back press can pop them,
 * while the initial fragment does not. Hosts receive back presses through onBack and give
 * fragments shared services through FragmentCallback.
 */
package com.calrozo.cureit.fragments;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.network.ServerClient;

public class BaseFragment extends SherlockFragment {
	
	/**
	 * False means the back press was not handled and the host should handle it itself.
	 */
	public boolean onBack() {return false;}
	
	// Show a new fragment, and add to backstack
	protected void replaceCurrentFragment(int containerId, BaseFragment newFragment, String tag) {
		
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(containerId, newFragment, tag);
		// The entry has no name, so a back press pops the most recent replacement.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	// Set initial fragment
	protected void setInitialFragment(int containerId, BaseFragment newFragment, String tag) {
		
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Not added to the back stack, so the back stack stays empty while only this fragment is
		// shown.
		transaction.add(containerId, newFragment, tag);
		transaction.commit();
	}	
	
	// Callback implemented by fragment host
	public interface FragmentCallback{
		AppStatus getAppStatus();
		ServerClient getServerClient();
		void showActionbarBackKey(boolean visible);
		void setActionBarTitle(String title);
		void showPopular();
		void showDetailsFragment(int startIndex);
	}	
}
