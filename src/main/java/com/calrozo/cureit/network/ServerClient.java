package com.calrozo.cureit.network;

import ads.IAd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.calrozo.cureit.AppConstants;
import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Ailment;
import com.calrozo.cureit.model.CommunityActivity;
import com.calrozo.cureit.model.DiskCache;
import com.calrozo.cureit.model.Ingredient;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.model.User;
import com.calrozo.cureit.ui.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.ref.SoftReference;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.HmacSha1MessageSigner;
import oauth.signpost.signature.QueryStringSigningStrategy;

import org.apache.http.entity.StringEntity;

/**
 * Lowercasing and formatting below use the default locale; this annotation silences the lint
 * warning for that.
 */
@SuppressLint("DefaultLocale")
/**
 * Class to hide complexity of communicating with remote web server. All actions are executed asynchronously. 
 * User has to pass a ServerResponseListener in the calls to the client and the client will call the listener once the request completes.
 * Read actions return the result from the local disk cache when it has data, otherwise they request the data from the server and update the cache
 *
 */
public class ServerClient {
	private int itemsPerPage;
	/*
	 * Listener interface that gets executed after requests to the server
	 */
	public interface ServerResponseListener {
		/**
		 * The result type depends on the call. On success it is a list, a Remedy, a sign-in result
		 * or null. On failure it may be null, an ErrorMessage, an exception message String or the
		 * raw response body.
		 */
		void onResponse(boolean success, Object result);
	}
	
	/*
	 * HTTP client that makes the actual requests to the server 
	 */
	private AsyncHttpClient client;
	
	/**
	 * Application status to get logged-in user, etc
	 */
	private AppStatus appStatus;
	
	/*
	 * Local disk cache
	 */
	private DiskCache cache;
	
	/*
	 * Application context
	 */
	private Context ctx;
	public ServerClient(Context ctx, AppStatus appStatus) {
		this.appStatus = appStatus;
		this.cache = new DiskCache(ctx);
		this.ctx = ctx;
		setupClient();
		// getDimension scales dp or sp values by the display metrics and the cast drops the
		// fraction, so the page size depends on how the resource is declared.
		itemsPerPage = (int)ctx.getResources().getDimension(R.dimen.remedies_per_page);
	}
	
	/**
	 * Gets all ailments.
	 * @param forceRefresh If true and there is internet access, local cache will be ignored and the call will execute a server request 
	 * @param listener Listener that will be called once the action completes. 
	 */
	public void getAilments(boolean forceRefresh, ServerResponseListener listener) {
		// Only a soft reference to the listener is kept, so a pending request does not keep the
		// caller alive. If it has been collected, the result is written to the cache and not
		// delivered.
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		String url = 
			appStatus.isUserAuthenticated() ? 
				completeUrl("https://api.remedy-service.example/remedyservice/json/ailments/UserId/%s", true)	:
				completeUrl("https://api.remedy-service.example/remedyservice/json/ailments", false);
		// The cache key is the unsigned URL, because signing adds a fresh nonce and timestamp to
		// every request, so a signed URL would never match a stored entry.
		final String signedUrl = signGetRequest(url);		
		final String cacheUrl = url;
			// The disk cache is read off the UI thread; the network call is started from
			// onPostExecute.
			new AsyncTask<Void, Void, List<Ailment>>() {
				@Override
				protected void onPostExecute(List<Ailment> result) {
					// This runs on the UI thread after the background cache read. A cache hit
					// answers the listener and no server request is made.
					boolean doRequest = true;
					
					if (result != null && result.size() > 0) {
						doRequest = false;
						final ServerResponseListener l = listenerRef.get();
						if (l != null) {
							l.onResponse(true, result);
						}
					}
					
					if (doRequest) {
						client.get(signedUrl, 
								new AsyncHttpResponseHandler() {	
									@Override
									public void onSuccess(String content) {
										List<Ailment> result = ServerResponseParser.parseAilmentsList(content);
										cache.storeAilments(result, cacheUrl);
										if (listenerRef.get() != null) {
											listenerRef.get().onResponse(true, result);
										}
									}
									
									@Override
									public void onFailure(Throwable t, String errorMessage) {
										final ServerResponseListener l = listenerRef.get();
										if (l != null) {
											new NotifyListenerTask(l, null, false).execute((Object)null);
										}
									}
								}
						);
					}
				}
				
				@Override
				protected List<Ailment> doInBackground(Void... params) {
					boolean doLocalRequest = true;					
					List<Ailment> cached = null;
					
					// forceRefresh skips the cache only when there is internet access. When
					// offline, cached data is still returned.
					if (forceRefresh && Utils.hasInternet(ctx)) {
						doLocalRequest = false;
					}
					
					if (doLocalRequest) {
						cached = cache.getAilmentsByUrl(cacheUrl);
						// An empty cached list counts as a miss. Returning null makes
						// onPostExecute fall through to the server request.
						if (cached.size() > 0) {
							doLocalRequest = false;
						}
						else {
							cached = null;
						}
					}
					
					return cached;
				}
			}.execute((Void)null);
	}
	
	/**
	 * Gets remedies from the server (ranking, search results, favorites, created, etc)
	 * @param forceRefresh If true and there is internet access, local cache will be ignored and the call will execute a server request
	 * @param remedyUrl The url that will be used to retrieve the remedies
	 * @param listener Listener that will be called once the action completes.
	 */
	public void getRemedies(boolean forceRefresh, String remedyUrl, final int page, final boolean addUserId, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		final String completeUrl = completeUrl(remedyUrl, addUserId);
		String superCompleteUrl = completeUrl;
		// A page of -1 means no paging parameters. Otherwise the page and count are part of the
		// cache key, so each page is cached on its own.
		if (page != -1) {
			superCompleteUrl = addPagingParam(superCompleteUrl, page);
		}
		final String cachePath = superCompleteUrl;
		new AsyncTask<Void, Void, List<Remedy>>() {
			@Override
			protected void onPostExecute(List<Remedy> result) {
				boolean doRequest = true;
				
				if (result != null && result.size() > 0) {
					doRequest = false;
					final ServerResponseListener l = listenerRef.get();
					if (l != null) {
						l.onResponse(true, result);
					}
				}
				
				if (doRequest) {
					try {
						final String finalUrl = signGetRequest(cachePath);
						client.get(finalUrl, 
								new AsyncHttpResponseHandler() {	
									@Override
									public void onSuccess(String content) {
										List<Remedy> result = ServerResponseParser.parseRemediesList(content);
										
										/*
										A remedy that comes from the favorites url should have isFav set to true
										*/
										if (remedyUrl.contains(AppConstants.favoritesUrl)) {
											for(Remedy r : result) {
												r.IsFavorite = true;
											}
										}
										
										// An empty result is cached too, so it replaces an older
										// list; it is reported as a failure, with the raw response
										// body as the result.
										cache.storeRemedies(result, cachePath);
										final ServerResponseListener l = listenerRef.get();
										if (l != null) {
											if (result.size() > 0) {
												l.onResponse(true, result);
											}
											else {
												l.onResponse(false, content);
											}
										}
									}
									
									
									@Override
									public void onFailure(Throwable t, String errorMessage) {
										ErrorMessage msg = null;
										try {
											msg = ServerResponseParser.parseErrorMessage(errorMessage);
										}
										catch (Throwable tt) {
											
										}
										if (listenerRef.get() != null) {
											listenerRef.get().onResponse(false, msg);
										}
									}
								}
						);
					}
					catch (Throwable t) {
						final ServerResponseListener l = listenerRef.get();
						if (l != null) {
							new NotifyListenerTask(l, null, false).execute((Object)null);
						}
					}
				}
			}
			
			@Override
			protected List<Remedy> doInBackground(Void... params) {
				List<Remedy> cached = null;
					
				// forceRefresh skips the cache when there is internet access, as in getAilments.
				if (forceRefresh && Utils.hasInternet(ctx)) {
					return null;
				}
				cached = cache.getRemediesByUrl(cachePath);//Always check to populate or cache or introduce new items later
				if (cached.size() <= 0) {
					cached = null;
				}

				return cached;
			}
		}.execute((Void)null);
	}
	
	/**
	 * Gets ingredients for a remedy
	 * @param url Remedy url pointing to remedy ingredients resource
	 * @param listener Listener that will be called once the action completes.
	 */
	public void getIngredients(final String url, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		// The cache is read on the calling thread. A hit is still delivered later through
		// NotifyListenerTask, never inside this call.
		List<Ingredient> cached = cache.getIngredientsByUrl(url);//Always check to populate or cache or introduce new items later
		if (cached.size() > 0) {
			final ServerResponseListener l = listenerRef.get();
			if (l != null) {
				new NotifyListenerTask(l, cached, true).execute((Object)null);
			}
		} 
		else {
			String completeUrl = completeUrl(url, false);
			final String finalUrl = signGetRequest(completeUrl);
					client.get(finalUrl, 
						new AsyncHttpResponseHandler() {	
							@Override
							public void onSuccess(String content) {
								List<Ingredient> result = ServerResponseParser.parseIngredientsList(content);
								cache.storeIngredients(result, url);
								if (listenerRef.get() != null) { 
									listenerRef.get().onResponse(true, result);
								}
							}
							
							@Override
							public void onFailure(Throwable t, String errorMessage) {
								final ServerResponseListener l = listenerRef.get();
								if (l != null) {
									new NotifyListenerTask(l, null, false).execute((Object)null);
								}
							}
						}
					);
		}
	}
	
	/**
	 * Gets a remedy detail page
	 * @param url Remedy url
	 * @param listener Listener that will be called once the action completes.
	 * @param force If true, the local cache is not checked
	 */
	public void getRemedyDetail(final String url, ServerResponseListener listener, final boolean force) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		
		if (!force) {
			List<Remedy> cached = cache.getRemediesByUrl(url);//Always check to populate or cache or introduce new items later
			if (cached.size() > 0) {
				// Detail pages are cached as a one-element list under the remedy URL, so the first
				// entry is the remedy.
				new NotifyListenerTask(listener, cached.get(0), true).execute((Object)null);
				return;
			} 
		}
		String completeUrl = completeUrl(url, false);
		final String finalUrl = signGetRequest(completeUrl);
		client.get(finalUrl, 
				new AsyncHttpResponseHandler() {	
					@Override
					public void onSuccess(String content) {
						Remedy result = ServerResponseParser.parseRemedyDetail(content);
						ArrayList<Remedy> forCache = new ArrayList<Remedy>();
						forCache.add(result);
						cache.storeRemedies(forCache, url);
						if (listenerRef.get() != null) { 
							listenerRef.get().onResponse(true, result);
						}
					}
					
					@Override
					public void onFailure(Throwable t, String errorMessage) {
						ErrorMessage msg = null;
						try {
							msg = ServerResponseParser.parseErrorMessage(errorMessage);
						}
						catch (Throwable tt) {
							
						}
						if (listenerRef.get() != null) {
							listenerRef.get().onResponse(false, msg);
						}
					}
				}
		);
	}
	
	/**
	 * Gets all community activities
	 * @param listener Listener that will be called once the action completes.
	 */
	public void getCommunityActivity(ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		// The cache lookup here and the storeActivity call below must use the same key string. The
		// request itself goes to the https address.
		List<CommunityActivity> ca = cache.getCommunityActivityByUrl("http://api.remedy-service.example/remedyservice/json/activities");
		if (ca.size() > 0) {
			new NotifyListenerTask(listener, ca, true).execute((Object)null);
		}
		else {
			String completeUrl = completeUrl("https://api.remedy-service.example/remedyservice/json/activities", false);
			final String finalUrl = signGetRequest(completeUrl);
			client.get(finalUrl, 
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							List<CommunityActivity> result = ServerResponseParser.parseActivities(content);
							cache.storeActivity(result, "http://api.remedy-service.example/remedyservice/json/activities");
							if (listenerRef.get() != null) { 
								listenerRef.get().onResponse(true, result);
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
		}
	}
	
	
	/**
	 * Changes a remedy favorite status
	 * @param add Favorite status to set on the remedy
	 * @param remedyGuid Guid of remedy to change favorite status
	 * @param listener Listener that will be called once the action completes.
	 */
	public void changeRemedyFavorite(boolean add, String remedyGuid, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			User user = appStatus.getUserInfo();
			String completeUrl = completeUrl(add ? "https://api.remedy-service.example/remedyservice/json/remedies/CreateFavorite"
					: "https://api.remedy-service.example/remedyservice/json/remedies/DeleteFavorite", false);
			final String finalUrl = signPostRequest(completeUrl);
			String request = XmlRequestBuilder.buildRemedyFavoriteRequest(user.UserId, remedyGuid);
			StringEntity requestString = new StringEntity(request);
			
			client.post(null, finalUrl, requestString, "application/xml",  
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							ErrorMessage msg = ServerResponseParser.getErrorMessage(content);
							final ServerResponseListener l = listenerRef.get();
							if (msg == null) {
								// The server answers with the updated remedy, which replaces the
								// cached copy so local favorite state follows the server.
								Remedy r = ServerResponseParser.parseRemedyDetail(content);
								updateRemedy(r);
								if (l != null) {
									l.onResponse(true, null);
								}
							}
							else if (l != null) {
								l.onResponse(false, msg);
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
			
		}
		catch (Throwable t) {
			// Failures before the request is sent, such as a missing user, signing errors or
			// request encoding, are reported with the exception message as the result.
			if (listenerRef.get() != null) {
				listenerRef.get().onResponse(false, t.getMessage());
			}
		}
	}
	
	/**
	 * Retrieves ads information for a remedy
	 * @param remedyGuid Remedy guid to get ads for
	 * @param listener Listener that will be called once the action completes.
	 */
	public void getAdsInfo(String remedyGuid, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			String url = String.format("https://api.remedy-service.example/advertiserservice/json/displayads/RemedyGUID/%s?key=YOUR_CONSUMER_SECRET", remedyGuid);
			// This request is neither signed nor passed through completeUrl; the key goes straight
			// into the formatted URL.
			client.get(url,
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							ErrorMessage err = ServerResponseParser.getErrorMessage(content);
							final ServerResponseListener l = listenerRef.get();
							if (err == null) {
								List<IAd> result = ServerResponseParser.parseAds(content);
								if (l != null) { 
									listenerRef.get().onResponse(true, result);
								}
							}
							else if (l != null) {
								l.onResponse(false, null);
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							final ServerResponseListener l = listenerRef.get();
							if (l != null) {
								l.onResponse(false, null);
							}
						}
					}
			);
		}
		catch (Throwable t) {
			// If building the request throws, only the stack trace is printed and the listener is
			// never called.
			t.printStackTrace();
		}
		
	}
	
	/**
	 * Changes an ailment favorite status
	 * @param add Favorite status to set on the ailment
	 * @param ailmentGuid The ailment guid to change favorite status
	 * @param listener Listener that will be called once the action completes.
	 */
	public void changeAilmentFavorite(final boolean add, final String ailmentGuid, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			User user = appStatus.getUserInfo();
			String completeUrl = completeUrl(add ? "https://api.remedy-service.example/remedyservice/json/ailments/CreateFavorite"
					: "https://api.remedy-service.example/remedyservice/json/ailment/DeleteFavorite", false);
			final String finalUrl = signPostRequest(completeUrl);
			String request = XmlRequestBuilder.buildAilmentFavoriteRequest(user.UserId, ailmentGuid);
			StringEntity requestString = new StringEntity(request);
			
			client.post(null, finalUrl, requestString, "application/xml",  
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							ErrorMessage msg = ServerResponseParser.getErrorMessage(content);
							final ServerResponseListener l = listenerRef.get();
							if (msg == null) {
								// The cache is changed to the requested state only after the
								// server confirms without an error message.
								cache.updateAilmentFavStatus(ailmentGuid, add);
								if (l != null) {
									l.onResponse(true, null);
								}
							}
							else {
								if (l != null) {
									l.onResponse(false, msg);
								}
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
			
		}
		catch (Throwable t) {
			if (listenerRef.get() != null) {
				listenerRef.get().onResponse(false, t.getMessage());
			}
		}
	}
	
	/**
	 * Adds a comment or a reply to a comment to a remedy
	 * @param comment The comment's text
	 * @param remedyGuid The remedy to comment on
	 * @param replyCommentId To set a comment as a reply to another comment, the other comment id is passed here. Pass null to create just a comment
	 * @param listener Listener that will be called once the action completes.
	 */
	public void addComment(String comment, String remedyGuid, String replyCommentId, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			User user = appStatus.getUserInfo();
			String completeUrl = completeUrl("https://api.remedy-service.example/remedyservice/json/remedies/createcomment", false);
			final String finalUrl = signPostRequest(completeUrl);
			String request;
			if (replyCommentId != null) {
				request = XmlRequestBuilder.buildReplyCommentRequest(remedyGuid, user.UserId, comment, replyCommentId);
			}
			else {
				request = XmlRequestBuilder.buildAddCommentRequest(remedyGuid, user.UserId, comment);
			}
			StringEntity requestString = new StringEntity(request);
			
			client.post(null, finalUrl, requestString, "application/xml",  
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							ErrorMessage msg = ServerResponseParser.getErrorMessage(content);
							final ServerResponseListener l = listenerRef.get();
							if (msg == null) {
								Remedy r = ServerResponseParser.parseRemedyDetail(content);
								updateRemedy(r);
								if (l != null) {
									l.onResponse(true, null);
								}
							}
							else if (l != null) {
								l.onResponse(false, msg);
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
			
		}
		catch (Throwable t) {
			if (listenerRef.get() != null) {
				listenerRef.get().onResponse(false, t.getMessage());
			}
		}
	}
	
	/**
	 * Adds a remedy
	 * @param ailmentGuid Guid of ailment that the remedy cures
	 * @param title Title for the remedy
	 * @param procedure Text describing how the remedy is made
	 * @param listener Listener that will be called once the action completes.
	 */
	public void addRemedy(String ailmentGuid, String title, String procedure, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			User user = appStatus.getUserInfo();
			String completeUrl = completeUrl("https://api.remedy-service.example/remedyservice/json/remedies/createremedy", false);
			final String finalUrl = signPostRequest(completeUrl);
			String request = XmlRequestBuilder.buildAddRemedyRequest(title, procedure, ailmentGuid, user.UserId);
			StringEntity requestString = new StringEntity(request);
			
			client.post(null, finalUrl, requestString, "application/xml",  
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							ErrorMessage msg = ServerResponseParser.getErrorMessage(content);
							final ServerResponseListener l = listenerRef.get();
							if (l == null) {
								return;
							}
							if (msg == null) {
								l.onResponse(true, null);
							}
							else {
								l.onResponse(false, msg);
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
			
		}
		catch (Throwable t) {
			if (listenerRef.get() != null) {
				listenerRef.get().onResponse(false, t.getMessage());
			}
		}
	}
	
	/**
	 * Votes on a remedy
	 * @param voteUp True will add an upvote, False will add a down vote.
	 * @param remedyGuid Guid of remedy to vote on
	 * @param listener Listener that will be called once the action completes.
	 */
	public void voteOnRemedy(boolean voteUp, String remedyGuid, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			User user = appStatus.getUserInfo();
			String completeUrl = completeUrl("https://api.remedy-service.example/remedyservice/json/remedies/CreateVote", false);
			final String finalUrl = signPostRequest(completeUrl);
			String request = XmlRequestBuilder.buildVoteRequest(voteUp, user.UserId, remedyGuid);
			StringEntity requestString = new StringEntity(request);
			
			client.post(null, finalUrl, requestString, "application/xml",  
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							ErrorMessage msg = ServerResponseParser.getErrorMessage(content);
							final ServerResponseListener l = listenerRef.get();
							if (msg == null) {
								Remedy r = ServerResponseParser.parseRemedyDetail(content);
								updateRemedy(r);
								if (l != null) {
									// Unlike the other write actions, the updated remedy is also
									// passed to the listener so the caller can show the new vote
									// count.
									l.onResponse(true, r);
								}
							}
							else {
								if (l != null) {
									l.onResponse(false, msg);
								}
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
			
		}
		catch (Throwable t) {
			if (listenerRef.get() != null) {
				listenerRef.get().onResponse(false, t.getMessage());
			}
		}
	}
	
	/**
	 * Requests a password reset for a user
	 * @param userEmail The email address for the user
	 * @param listener Listener that will be called once the action completes.
	 */
	public void resetPassword(String userEmail, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			// This request is sent without signing and without the key parameter.
			final String url = "https://api.remedy-service.example/userservice/json/resetpassword";
			String request = XmlRequestBuilder.buildForgotPasswordRequest(userEmail);
			StringEntity requestString = new StringEntity(request);
			
			client.post(null, url, requestString, "application/xml",  
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							ErrorMessage msg = ServerResponseParser.getErrorMessage(content);
							final ServerResponseListener l = listenerRef.get();
							if (l == null) {
								return;
							}
							if (msg == null) {
								l.onResponse(true, null);
							}
							else {
								l.onResponse(false, msg);
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
		}
		catch (Throwable t) {
			if (listenerRef.get() != null) {
				listenerRef.get().onResponse(false, t.getMessage());
			}
		}
	}
	
	/**
	 * Logs in a user to CureIt
	 * @param userEmail User email
	 * @param pwd User password
	 * @param listener Listener that will be called once the action completes. If log in is successful, the parsed sign-in result will be received as result parameter.
	 */
	public void loginUser(String userEmail, String pwd, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			String url = "https://api.remedy-service.example/userservice/json/authenticate";
			// The request is signed but not passed through completeUrl, so no key parameter is
			// appended and no user id is formatted in.
			url = signPostRequest(url);
			String request = XmlRequestBuilder.buildSigninRequest(userEmail, pwd);
			StringEntity requestString = new StringEntity(request);
			
			client.post(null, url, requestString, "application/xml",  
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							if (listenerRef.get() != null) {
								ErrorMessage msg = ServerResponseParser.getErrorMessage(content);
								if (msg == null) {
									listenerRef.get().onResponse(true, ServerResponseParser.parseUserSignin(content));
								}
								else {
									listenerRef.get().onResponse(false, msg);
								}
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
			
		}
		catch (Throwable t) {
			if (listenerRef.get() != null) {
				listenerRef.get().onResponse(false, t.getMessage());
			}
		}
	}
	
	/**
	 * Signs up a new user
	 * @param userName User name
	 * @param userEmail User email address
	 * @param pwd Proposed password for the user
	 * @param listener Listener that will be called once the action completes. If the sign up is successful, the parsed sign-in result will be received as result parameter.
	 */
	public void signupUser(String userName, String userEmail, String pwd, ServerResponseListener listener) {
		final SoftReference<ServerResponseListener> listenerRef = new SoftReference<ServerClient.ServerResponseListener>(listener);
		try {
			String url = "https://api.remedy-service.example/userservice/json/createorupdate";
			url = signPostRequest(url);
			String request = XmlRequestBuilder.buildSignupRequest(userName, userEmail, pwd);
			StringEntity requestString = new StringEntity(request);
			
			client.post(null, url, requestString, "application/xml",  
					new AsyncHttpResponseHandler() {	
						@Override
						public void onSuccess(String content) {
							ErrorMessage msg = ServerResponseParser.getErrorMessage(content);
							final ServerResponseListener l = listenerRef.get();
							if (l == null) {
								return;
							}
							if (msg == null) {
								l.onResponse(true, ServerResponseParser.parseUserSignin(content));
							}
							else {
								l.onResponse(false, msg);
							}
						}
						
						@Override
						public void onFailure(Throwable t, String errorMessage) {
							ErrorMessage msg = null;
							try {
								msg = ServerResponseParser.parseErrorMessage(errorMessage);
							}
							catch (Throwable tt) {
								
							}
							if (listenerRef.get() != null) {
								listenerRef.get().onResponse(false, msg);
							}
						}
					}
			);
			
		}
		catch (Throwable t) {
			if (listenerRef.get() != null) {
				listenerRef.get().onResponse(false, t.getMessage());
			}
		}
	}
	
	private void setupClient() {
		client = new AsyncHttpClient();
		// An empty key store is loaded and handed to the custom socket factory, with strict
		// hostname checks. If any step throws, the client keeps its default SSL setup.
		try {//Allow requests to ssl connection
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());  
			trustStore.load(null, null);   
			CureItSocketFactory sf = new CureItSocketFactory(trustStore);  
			sf.setHostnameVerifier(CureItSocketFactory.STRICT_HOSTNAME_VERIFIER);
			client.setSSLSocketFactory(sf);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private String signGetRequest(String url) {
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		consumer.setMessageSigner(new HmacSha1MessageSigner());
		consumer.setSigningStrategy(new QueryStringSigningStrategy());
		String s;
		try {
			// The URL is lowercased before signing, so the request goes out with a lowercase path
			// and query, including user ids and guids in it.
			s = consumer.sign(url.toLowerCase());
		}
		catch (Throwable t) {
			s = t.getMessage();
		}
		return s;
	}
	
	/**
	 * The signature is placed in the query string through the adapter, so the returned URL carries
	 * the OAuth parameters. Signing errors are thrown to the caller, whose catch block reports
	 * them.
	 */
	private String signPostRequest(String url) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		consumer.setMessageSigner(new HmacSha1MessageSigner());
		consumer.setSigningStrategy(new QueryStringSigningStrategy());
		
		HttpRequest request = new UrlStringPostRequestAdapter(url.toLowerCase());
		consumer.sign(request);
		return request.getRequestUrl();
	}
	
	private String completeUrl(String baseUrl, boolean addUserid) {
		String s = appStatus.isUserAuthenticated() ? String.format(baseUrl, appStatus.getUserInfo().UserId) : baseUrl;
		if (s.regionMatches(true, 0, "http://", 0, 7)) {
			s = "https://" + s.substring(7);
		}
		return s + "?key=YOUR_CONSUMER_KEY";
	}
	
	/**
	 * Stores a single remedy in the disk cache. The server callbacks use it to keep cached
	 * remedies in step with write actions.
	 */
	public void updateRemedy(Remedy r) {
		cache.storeRemedy(r);
	}
	
	public Remedy restoreRemedy(String guid) {
		return cache.getRemedyById(guid);
	}
	
	/**
	 * This appends with '&' because completeUrl already added "?key=…". With page 2 and
	 * itemsPerPage 20 the URL gains "&page=2&count=20".
	 */
	private String addPagingParam(String url, int page) {
		return url + String.format(AppConstants.apiPagingParam, String.valueOf(page), itemsPerPage);
	}
	
	/**
	 * Delivers a result on the UI thread after a 250 ms pause in the background, so cached answers
	 * reach the listener asynchronously, like server answers.
	 */
	private class NotifyListenerTask extends AsyncTask<Object, Void, Object> {
		private ServerResponseListener l;
		private Object result;
		private boolean success;
		
		public NotifyListenerTask(ServerResponseListener l, Object result, boolean success) {
			this.l = l;
			this.result = result;
			this.success = success;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				Thread.sleep(250);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// execute must be given one argument, even null, or params[0] is out of range. The
			// value returned here is not used by onPostExecute.
			return params[0];
		}
		
		@Override
		protected void onPostExecute(Object o) {
			if (l != null) {
				l.onResponse(success, result);
			}
		}
	}
	
	public void clearFavs() {
		cache.clearFavs();
		// The listener is null, so this refresh only repopulates the ailment cache. It reaches the
		// server only when there is internet access.
		getAilments(true, null);
	}
	
}
