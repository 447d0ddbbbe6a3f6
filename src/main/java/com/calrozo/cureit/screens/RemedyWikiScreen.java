/*
 * Shows one ingredient: a description and an image loaded from a URL, both read from the starting
 * Intent under the keys declared here. A button opens BrowserScreen with a search for the
 * ingredient's name. The custom action bar shows only a back arrow, which finishes the activity.
 */
package com.calrozo.cureit.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calrozo.cureit.R;
import com.loopj.android.image.SmartImageView;

public class RemedyWikiScreen extends SherlockActivity {
	/**
	 * Callers fill the starting Intent with these keys, and onCreate reads the name, description
	 * and image URL back from it.
	 */
	public final static String INGREDIENT_NAME_KEY = "INGREDIENT_NAME_KEY", INGREDIENT_WIKI_KEY = "INGREDIENT_WIKI_KEY", INGREDIENT_IMG_URL_KEY = "INGREDIENT_IMG_URL_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remedy_wiki);

		View customView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		getSupportActionBar().setCustomView(customView);

		ImageView actionbarBack = (ImageView) customView.findViewById(R.id.back_button);
		actionbarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionbarBack.setVisibility(View.VISIBLE);
		customView.findViewById(R.id.drawer).setVisibility(View.GONE);
		TextView tv = (TextView) customView.findViewById(R.id.title);
		tv.setText(R.string.ingredient);
		final String ingredientName = getIntent().getStringExtra(INGREDIENT_NAME_KEY);

		Button btnGoogle = (Button) findViewById(R.id.google);
		btnGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RemedyWikiScreen.this, BrowserScreen.class);
				intent.putExtra(BrowserScreen.SEARCH_STRING_KEY, ingredientName);
				startActivity(intent);
			}
		});
		
		TextView text = (TextView) findViewById(R.id.text);
		String desc = getIntent().getStringExtra(INGREDIENT_WIKI_KEY).toString();
		// An empty description or the literal text "null" leaves the text view as the layout
		// defines it.
		if(!TextUtils.isEmpty(desc) && !desc.equals("null")){
			text.setText(desc);
		}
		
		SmartImageView image = (SmartImageView) findViewById(R.id.img);
		// The image URL goes straight to SmartImageView, which fetches it.
		image.setImageUrl(getIntent().getStringExtra(INGREDIENT_IMG_URL_KEY).toString());
	}
}
