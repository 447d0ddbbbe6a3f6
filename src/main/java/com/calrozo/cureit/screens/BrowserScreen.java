/*
 * Shows a web page in a WebView. It loads either a Google search for text passed under
 * SEARCH_STRING_KEY or a URL passed under URL_KEY, and a non-empty search takes priority. Back and
 * forward buttons follow the WebView history and are refreshed after each page finishes loading. A
 * share button sends the starting URL as plain text and is hidden for searches.
 */
package com.calrozo.cureit.screens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calrozo.cureit.R;

import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserScreen extends SherlockActivity implements View.OnClickListener {
	
	public static final String URL_KEY = "URL_KEY";
	public static final String SEARCH_STRING_KEY = "SEARCH_STRING_KEY";
	
	private Button btnNext;
	private Button btnPrev;
	private WebView webView;
	/**
	 * The starting URL; it is also the text the share button sends, even after the user has
	 * navigated elsewhere.
	 */
	private String query;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_screen);

		final View customView  = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		getSupportActionBar().setCustomView(customView);
		
		ImageView actionbarBack = (ImageView) customView.findViewById(R.id.back_button);
		actionbarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		actionbarBack.setVisibility(View.VISIBLE);
		customView.findViewById(R.id.drawer).setVisibility(View.GONE);

        final Button share = (Button) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, query);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});
		
		TextView title = (TextView) customView.findViewById(R.id.title);
		title.setText(R.string.browser);

		String search = getIntent().getStringExtra(SEARCH_STRING_KEY);
		if (!TextUtils.isEmpty(search)) {
			query = "http://www.google.com/#q=" + URLEncoder.encode(search);
			
			// no share button for search results
			share.setVisibility(View.GONE);
		} else {
			query = getIntent().getStringExtra(URL_KEY);
		}
		
		btnNext = (Button) findViewById(R.id.next);
		btnNext.setOnClickListener(this);
		btnPrev = (Button) findViewById(R.id.prev);
		btnPrev.setOnClickListener(this);
		
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		// JavaScript stays on for every page loaded in this view, including pages the user
		// navigates to later.
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// History only changes once a navigation completes, so the buttons are refreshed
				// here to match the new page.
				updateNavButtons();
			}
		});
		webView.loadUrl(query);
		
		// Before the first page finishes there is no history, so both buttons start disabled.
		updateNavButtons();
	}

	private void updateNavButtons() {
		btnNext.setEnabled(webView.canGoForward());
		btnPrev.setEnabled(webView.canGoBack());
	}

	public void onClick(View v) {
		// Any click other than the prev button is treated as next, since only these two buttons
		// use this listener.
		if (v.getId() == R.id.prev) {
			// onPageFinished refreshes the buttons again once the new page loads, and that sets
			// their final state.
			updateNavButtons();
			webView.goBack();
		} else {
			updateNavButtons();
			webView.goForward();
		}
	}
}
