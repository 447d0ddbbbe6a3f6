package com.calrozo.cureit.network;

import oauth.signpost.basic.UrlStringRequestAdapter;

/**
 * The signpost request for a URL that is sent by POST, so the signature base string names POST.
 */
public class UrlStringPostRequestAdapter extends UrlStringRequestAdapter {

	public UrlStringPostRequestAdapter(String url) {
		super(url);
	}

	@Override
	public String getMethod() {
		return "POST";
	}
}
