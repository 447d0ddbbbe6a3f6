/*
 * Shows one remedy's details and lets the user vote, favorite, comment, share or add it to the
 * calendar, sending each change to ServerClient. Views are bound in onCreateView, filled by
 * displayData in onActivityCreated, and refilled whenever refresh or a vote replaces the shared
 * remedy field with a server copy. Like, dislike, favorite and comment first check sign-in; when
 * signed out, the action is stored in lastAction and replayed by SigninReceiver once a "SIGNIN"
 * broadcast arrives. The parent fragment is cast to DetailsListener and told about votes,
 * favorites and posted comments.
 */
package com.calrozo.cureit.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrozo.cureit.AppConstants;
import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.R;
import com.calrozo.cureit.model.Ailment;
import com.calrozo.cureit.model.Ingredient;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.screens.AddCommentScreen;
import com.calrozo.cureit.screens.LoginScreen;
import com.calrozo.cureit.screens.RemedyWikiScreen;
import com.calrozo.cureit.ui.ChecklistItemsContainer;
import com.calrozo.cureit.ui.CommentsThreadView;
import com.calrozo.cureit.ui.RoundButton;
import com.calrozo.cureit.ui.Utils;

public class RemedyDetailFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * Callbacks to the parent fragment, which must implement this because the code casts
	 * getParentFragment() to it without a check.
	 */
	public interface DetailsListener {
		void onRemedyVote(Remedy remedy);
		void onFavRemedy(Remedy remedy, boolean isFav);
		void onComment(Remedy remedy);
	}
	
	private ChecklistItemsContainer checklist;
	private TextView txtCureFor;
	private TextView txtProcedure;
	private RoundButton btnLike;
	private RoundButton btnDislike;
	private RoundButton btnFav;
	private TextView checklistTitle;
	private RoundButton btnCalendar;
	private RoundButton btnActionComment;
	private Button btnAddComment;
	private Button btnViewPopular;
	
	private TextView txtCommentsTitle;
	private CommentsThreadView commentsView;
	
	private TextView txtSourceTitle;
	private TextView txtSource;
	
	/**
	 * Dependencies are set by newInstance as plain fields rather than through an arguments Bundle.
	 */
	private ServerClient client;
	private Remedy remedy;
	
	private RefreshReceiver receiver;
	private SigninReceiver signinReceiver;
	/**
	 * Set only when a sign-in check fails, so the SIGNIN broadcast knows which action to repeat.
	 */
	private ActionBeforeLogin lastAction;
	/**
	 * Request code for AddCommentScreen; it keeps that result apart from the login screen, which
	 * is started with request code 0.
	 */
	private final int ADD_COMMENT_ID = 234;
	/**
	 * Null means a top-level comment; a comment id means the new comment is a reply to it.
	 */
	private String replyCommentId;
	private AppStatus appStatus;
	
	public static RemedyDetailFragment newInstance(AppStatus status, ServerClient client, Remedy remedy){
		RemedyDetailFragment f = new RemedyDetailFragment();
		f.client = client;
		f.remedy = remedy;
		f.appStatus = status;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View parentView = inflater.inflate(R.layout.remedy_detail, null);
		txtCureFor = (TextView) parentView.findViewById(R.id.cure_for);
		txtProcedure = (TextView) parentView.findViewById(R.id.procedure);
		
		btnAddComment = (Button) parentView.findViewById(R.id.add_comment);
		btnAddComment.setOnClickListener(this);
		btnViewPopular = (Button) parentView.findViewById(R.id.view_popular);
		btnViewPopular.setOnClickListener(this);
		
		checklistTitle = (TextView) parentView.findViewById(R.id.checklistTitle);
		btnLike = (RoundButton) parentView.findViewById(R.id.like);
		btnLike.setOnClickListener(this);
		btnDislike = (RoundButton) parentView.findViewById(R.id.dislike);
		btnDislike.setOnClickListener(this);
		btnFav = (RoundButton) parentView.findViewById(R.id.fav);
		btnFav.setOnClickListener(this);
		btnCalendar = (RoundButton) parentView.findViewById(R.id.calendar);
		btnCalendar.setOnClickListener(this);
		btnActionComment = (RoundButton) parentView.findViewById(R.id.action_comment);
		btnActionComment.setOnClickListener(this);
		RoundButton shareButton = (RoundButton) parentView.findViewById(R.id.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});
		
		txtCommentsTitle = (TextView) parentView.findViewById(R.id.comments_title);
		commentsView = (CommentsThreadView) parentView.findViewById(R.id.comments_view);
		// Tapping a comment in the thread starts a reply to that comment, so its id is stored
		// before the sign-in check.
		commentsView.setListener(new CommentsThreadView.OnCommentClickListener() {
			
			@Override
			public void onCommentClick(String commentId) {
				replyCommentId = commentId;
				if(verifyUserSignedIn(ActionBeforeLogin.Comment))
					addComment();
			}
		});
		
		txtSourceTitle = (TextView) parentView.findViewById(R.id.source_title);
		txtSource = (TextView) parentView.findViewById(R.id.source);
		
		checklist = (ChecklistItemsContainer) parentView.findViewById(R.id.checklist);
		checklist.setListener(new ChecklistItemsContainer.IngredientClickListener() {
			
			@Override
			public void onIngredientClick(Ingredient i) {
				// Ingredients with no wiki text do nothing when tapped.
				if(!TextUtils.isEmpty(i.Wiki)){
					Intent intent = new Intent(getActivity(), RemedyWikiScreen.class);
					intent.putExtra(RemedyWikiScreen.INGREDIENT_IMG_URL_KEY, i.ImageUrl);
					intent.putExtra(RemedyWikiScreen.INGREDIENT_NAME_KEY, i.Name);
					intent.putExtra(RemedyWikiScreen.INGREDIENT_WIKI_KEY, i.Wiki);
					startActivity(intent);
				}
			}
		});
		
		return parentView;
	}

	/**
	 * Fills every view from the current remedy, and runs again after each refresh or vote.
	 */
	public void displayData(){
		// Joins ailment names as "a, b, " and then trims the trailing separator; for ailments
		// "Flu" and "Cold" this gives "Flu, Cold, " and then "Flu, Cold".
		StringBuilder cureFor = new StringBuilder();
		for(Ailment a : remedy.Ailments){
			cureFor.append(a.Name.trim());
			cureFor.append(", ");
		}
		// txtCureFor is null until onCreateView has run, and in that case the whole view update is
		// skipped.
		if(txtCureFor != null){
			// An empty list, or one with a single name of one character (e.g. "a, ", length 3),
			// shows the not-specified text instead.
			if(TextUtils.isEmpty(cureFor) || cureFor.length() <= 3)
				txtCureFor.setText(getString(R.string.not_specified));
			else{
				cureFor.delete(cureFor.length() - 2, cureFor.length());//remove trailing ", "
				txtCureFor.setText(cureFor.toString());
			}
			txtProcedure.setText(remedy.Description);
			btnLike.setText(String.valueOf(remedy.NoOfLikes));
			btnDislike.setText(String.valueOf(remedy.NoOfDislikes));
			
			showChecklist();
			
			btnFav.setBackgroundResource(remedy.IsFavorite ? R.drawable.action_fav_minus_selector : R.drawable.action_fav_plus_selector);
			
			// The comments and source sections are only made visible here; nothing in this method
			// hides them again.
			if(remedy.Comments.size() > 0){
				txtCommentsTitle.setVisibility(View.VISIBLE);
				commentsView.setVisibility(View.VISIBLE);
				commentsView.clearComments();
				commentsView.showComments(remedy.Comments);
			}
			
			if(!TextUtils.isEmpty(remedy.Source)){
				txtSourceTitle.setVisibility(View.VISIBLE);
				txtSource.setText(remedy.Source);
			}
		}
	}
	
	private void showChecklist(){
		// Ingredients may be null when the remedy came from a list without full details.
		if(remedy.Ingredients != null && remedy.Ingredients.size() > 0){
			checklistTitle.setVisibility(View.VISIBLE);
			checklist.setVisibility(View.VISIBLE);
			checklist.clearChecklist();
			checklist.setChecklistItems(remedy.Ingredients);
		} 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		displayData();
		
		// A remedy without ingredients is treated as a summary, so the full record is fetched
		// without forcing.
		if(remedy.Ingredients == null || remedy.Ingredients.size() == 0) //ingredients missing, load the full remedy details
			refresh(false);
		
		// Registered here and unregistered in onDestroyView, so both receivers live exactly as
		// long as the view.
		receiver = new RefreshReceiver();
		signinReceiver = new SigninReceiver();
		IntentFilter filter = new IntentFilter("REFRESH");
		getActivity().registerReceiver(receiver, filter);
		filter = new IntentFilter("SIGNIN");
		getActivity().registerReceiver(signinReceiver, filter);
	}
	
	private class RefreshReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh(true);
		}
	}
	
	private class SigninReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			performUserAction(lastAction);
		}
	}
	
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(receiver);
		getActivity().unregisterReceiver(signinReceiver);
		super.onDestroyView();
	}

	/**
	 * force is passed through to getRemedyDetail; the REFRESH broadcast and a posted comment pass
	 * true, and the first load passes false. A failed or empty response leaves the shown remedy
	 * unchanged.
	 */
	public void refresh(boolean force){ 
		String url = String.format("http://api.remedies.example/remedyservice/json/remedies/remedyguid/%s", remedy.RemedyGUID);
		client.getRemedyDetail(url, new ServerClient.ServerResponseListener() {
			
			@Override
			public void onResponse(boolean isSuccess, Object result) {
				if(isSuccess && result != null){
					remedy = (Remedy)result;
					displayData();
				}
			}
		}, force);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.like:
			if(verifyUserSignedIn(ActionBeforeLogin.Like))
				likeRemedy(true);
			break;
		case R.id.dislike:
			if(verifyUserSignedIn(ActionBeforeLogin.Dislike))
				likeRemedy(false);
			break;
		case R.id.fav:
			if(verifyUserSignedIn(ActionBeforeLogin.Favorite))
				favoriteRemedy();
			break;
		case R.id.calendar:
			addRemedyToCalendar();
			break;
		case R.id.add_comment:
		case R.id.action_comment:
			// The header and action-bar comment buttons clear any reply target, so they always
			// start a new top-level comment.
			replyCommentId = null;
			if(verifyUserSignedIn(ActionBeforeLogin.Comment))
				addComment();
			break;
		case R.id.view_popular:
			showPopularRemedies();
			break;
		default:
			break;
		}
		
	}

	private void showPopularRemedies() {
		FragmentCallback callback = (FragmentCallback)getActivity();
		callback.showPopular();
	}
	
	/**
	 * Returns false when signed out, so the caller does nothing now; the login screen opens and
	 * the action is kept for the SIGNIN broadcast.
	 */
	private boolean verifyUserSignedIn(ActionBeforeLogin act) {
		boolean signedIn = false;
		if(!appStatus.isUserAuthenticated()){
			lastAction = act;
			Intent intent = new Intent(getActivity(), LoginScreen.class);
			startActivityForResult(intent, 0);
		} else {
			signedIn = true;
		}
		return signedIn;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful comment post triggers the message, the parent notice and a forced
		// refresh to show the new comment.
		if(requestCode == ADD_COMMENT_ID && resultCode == Activity.RESULT_OK){
			Utils.showMessageBox(getActivity(), R.string.app_name, R.string.comment_ok);
			((DetailsListener) getParentFragment()).onComment(remedy);
			refresh(true);
		}
		// The reply target is cleared after every result, whether or not it came from the comment
		// screen.
		replyCommentId = null;
	}
	
	private enum ActionBeforeLogin {
		Like, Dislike, Comment, Favorite
	}

	/**
	 * Replays the action stored before login; null means no action was pending.
	 */
	private void performUserAction(ActionBeforeLogin act){
		if(act != null){
			switch (act) {
			case Like:
				likeRemedy(true);
				break;
			case Dislike:
				likeRemedy(false);
				break;
			case Comment:
				addComment();
				break;
			case Favorite:
				favoriteRemedy();
				break;
			}
		}	
	}

	/**
	 * The server returns the updated remedy, which replaces the local one so the like and dislike
	 * counts come from the server.
	 */
	private void likeRemedy(final boolean like) {
		if(like) 
			btnLike.setProgressEnabled(true);
		else btnDislike.setProgressEnabled(true);
		// Looked up now: once the user has left this page, both are gone when the answer arrives.
		final Activity activity = getActivity();
		final DetailsListener parent = (DetailsListener) getParentFragment();
		
		client.voteOnRemedy(like, remedy.RemedyGUID, new ServerClient.ServerResponseListener() {
			
			@Override
			public void onResponse(boolean isSuccess, Object result) {
				if(isSuccess){
					remedy = (Remedy) result;
					displayData();
					parent.onRemedyVote(remedy);
					// Tells other screens that this remedy changed, identified by its GUID.
					Intent intent = new Intent("REFRESH_REMEDY");
					intent.putExtra("guid", remedy.RemedyGUID);
					activity.sendBroadcast(intent);
				}
				// The progress indicator is turned off whether or not the vote succeeded.
				if(like) 
					btnLike.setProgressEnabled(false);
				else btnDislike.setProgressEnabled(false);
			}
		});
	}
	
	private void addComment() {
		Intent intent = new Intent(getActivity(), AddCommentScreen.class);
		intent.putExtra(AddCommentScreen.REMEDY_GUID_ID_KEY, remedy.RemedyGUID);
		intent.putExtra(AddCommentScreen.REPLY_COMMENT_ID_KEY, replyCommentId);
		startActivityForResult(intent, ADD_COMMENT_ID);
		
	}

	private void favoriteRemedy() {
		btnFav.setProgressEnabled(true);
		final DetailsListener parent = (DetailsListener) getParentFragment();
		// Sends the opposite of the current state. On success the local flag is flipped instead of
		// being read back from the result.
		client.changeRemedyFavorite(!remedy.IsFavorite, remedy.RemedyGUID, new ServerClient.ServerResponseListener() {
			
			@Override
			public void onResponse(boolean isSuccess, Object result) {
				if(isSuccess){ 
					remedy.IsFavorite = !remedy.IsFavorite;
					btnFav.setBackgroundResource(remedy.IsFavorite ? R.drawable.action_fav_minus_selector : R.drawable.action_fav_plus_selector);
					//reset favorites for refresh
					client.getRemedies(true, AppConstants.favoritesUrl, -1, true, null);
					client.updateRemedy(remedy);
					parent.onFavRemedy(remedy, remedy.IsFavorite);
				}
				btnFav.setProgressEnabled(false);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void addRemedyToCalendar(){
			// Opens the device calendar's insert-event screen with the title and description
			// already filled in; the user confirms it there.
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setData(Events.CONTENT_URI);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra(Events.TITLE, "Prepare + " + remedy.Name);
			intent.putExtra(Events.DESCRIPTION, getString(R.string.calendar_event_description));
			startActivity(intent);
	}
	
	/**
	 * Only the first ailment's name goes into the shared text, followed by the remedy's short
	 * link.
	 */
	private String getShareText(){
		if(remedy.Ailments.size() > 0)
			return "Checkout this Natural Remedy for " + remedy.Ailments.get(0).Name + ", " + remedy.TinyUrl;
		else 
			return "Checkout this Natural Remedy, " + remedy.TinyUrl;
	}
}
