/*
 * Builds a settings list of section headers and tappable entries, each pairing a label with an
 * Intent. initCategories fills the shared categories list, which SettingsAdapter shows; an entry
 * with a null intent is drawn bold as a header and does nothing when tapped. A tap looks up the
 * entry at that position and starts its intent, opening the login screen, a web page or a mail
 * app.
 */
package com.calrozo.cureit.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.cureit.R;
import com.calrozo.cureit.screens.LoginScreen;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {
	
	private ListView list;
	/**
	 * The same list object is given to SettingsAdapter, so initCategories must fill it before the
	 * adapter is created.
	 */
	private List<ListCategoryConfig> categories = new ArrayList<ListCategoryConfig>();
	private SettingsAdapter listAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_screen, null);
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showScreen(position);
			}
		});
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initCategories();
		// Created after initCategories so the adapter starts with the filled list.
		listAdapter = new SettingsAdapter(getActivity());
		list.setAdapter(listAdapter);	
	}
	
	private void showScreen(int listPosition){
		ListCategoryConfig c = listAdapter.getItem(listPosition);
		// Headers have no intent, so a tap on them is ignored.
		if(c.intent != null){
			startActivity(c.intent);
		}
	}
	
	private void initCategories(){
		categories.clear();
		
		// The (Intent) cast picks the Intent constructor, because a bare null would match both
		// constructors.
		categories.add(new ListCategoryConfig(getString(R.string.settings), 0, (Intent)null));
		categories.add(new ListCategoryConfig(getString(R.string.account), 0, new Intent(getActivity(), LoginScreen.class)));
		
		categories.add(new ListCategoryConfig(getString(R.string.about), 0, (Intent)null));
		Intent aboutIntent = new Intent(Intent.ACTION_VIEW);
		aboutIntent.setData(Uri.parse("http://remedyapp.example/#about"));
		categories.add(new ListCategoryConfig(getString(R.string.about_cureit), 0, aboutIntent));
		
		Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
		privacyIntent.setData(Uri.parse("http://remedyapp.example/d-20-app-privacy-policy.aspx"));
		categories.add(new ListCategoryConfig(getString(R.string.privacy_policy), 0, privacyIntent));
		
		Intent reviewIntent = new Intent(Intent.ACTION_VIEW);
		reviewIntent.setData(Uri.parse("http://remedyapp.example"));
		categories.add(new ListCategoryConfig(getString(R.string.review_cureit), 0, reviewIntent));
		
		categories.add(new ListCategoryConfig(getString(R.string.contact), 0, (Intent)null));
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		emailIntent.setData(Uri.parse("mailto:support@remedyapp.example"));
		categories.add(new ListCategoryConfig(getString(R.string.email_support), 0, emailIntent));
		
		categories.add(new ListCategoryConfig(getString(R.string.share_cureit), 0, emailIntent));
	}
	
	private class SettingsAdapter extends ArrayAdapter<ListCategoryConfig>{

		public SettingsAdapter(Context ctx) {
			// The -1 layout resource is never inflated by the base class, because getView builds
			// each row itself.
			super(ctx, -1, categories);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused. Icons are
			// hidden, since every entry here has icon id 0.
			View v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_screen_list_item, null);
			ImageView img = (ImageView)v.findViewById(R.id.img);
			img.setVisibility(View.GONE);
			ListCategoryConfig config = getItem(position);
			TextView title = (TextView)v.findViewById(R.id.name);
			// Entries without an intent are headers and are shown in bold.
			if(config.intent == null)
				title.setTypeface(Typeface.DEFAULT_BOLD);
			else title.setTypeface(Typeface.DEFAULT);
			title.setText(config.name);
			return v;
		}
	}
	
	/**
	 * Only the Intent constructor is used in this fragment, so viewScreen stays null for every
	 * entry built here.
	 */
	public class ListCategoryConfig{
		public String name;
		public Class viewScreen;
		public int iconId;
		public Intent intent;
		
		public ListCategoryConfig(String name, int iconId, Class viewScreen) {
			super();
			this.name = name;
			this.iconId = iconId;
			this.viewScreen = viewScreen;
		}
		
		public ListCategoryConfig(String name, int iconId, Intent intent) {
			super();
			this.name = name;
			this.iconId = iconId;
			this.intent = intent;
		}
	}
}
