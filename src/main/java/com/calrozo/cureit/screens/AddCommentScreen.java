/*
 * Collects a comment or reply for one remedy and posts it through ServerClient. While the request
 * runs, a progress dialog and a disabled button block further taps. The remedy GUID and the
 * optional reply id come from the launching intent's extras. On success the screen broadcasts
 * REFRESH_REMEDY with the GUID and returns the comment text to the caller under COMMENT_KEY. On
 * failure it shows the error and stays open.
 */
package com.calrozo.cureit.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calrozo.cureit.CureItApp;
import com.calrozo.cureit.R;
import com.calrozo.cureit.network.ErrorMessage;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.ui.Utils;

public class AddCommentScreen extends SherlockActivity {

	/**
	 * Intent extra keys: the two ID keys are read in onCreate, and COMMENT_KEY labels the result
	 * data.
	 */
	public static final String REPLY_COMMENT_ID_KEY = "REPLY_COMMENT_ID_KEY";
	public static final String REMEDY_GUID_ID_KEY = "REMEDY_GUID_ID_KEY";
	public static final String COMMENT_KEY = "COMMENT_KEY";

	private ServerClient serverClient;
	/**
	 * Kept in a field so onDestroy can dismiss it if the activity closes while a request is
	 * running.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comment);

		final View customView  = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		getSupportActionBar().setCustomView(customView);
		serverClient = new ServerClient(this, ((CureItApp)getApplication()).getAppStatus());

		ImageView actionbarBack = (ImageView) customView.findViewById(R.id.back_button);
		actionbarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		actionbarBack.setVisibility(View.VISIBLE);
		customView.findViewById(R.id.drawer).setVisibility(View.GONE);
		TextView title = (TextView) customView.findViewById(R.id.title);
		title.setText(R.string.add_comment);

		final EditText edit = (EditText) findViewById(R.id.comment);
		// getExtras() must be non-null, so the launcher has to supply extras; a missing reply id
		// just yields null, which is passed on to addComment.
		final String remedyGuid = getIntent().getExtras().getString(REMEDY_GUID_ID_KEY);
		final String replyCommentId = getIntent().getExtras().getString(REPLY_COMMENT_ID_KEY);
		final Button btn = (Button) findViewById(R.id.add_comment);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the button and showing the dialog before the empty check stops double
				// submits; the empty branch below undoes both.
				btn.setEnabled(false);
				dialog = ProgressDialog.show(AddCommentScreen. this,
						getString(R.string.app_name), getString(R.string.please_wait));

				String comment = edit.getText().toString();
				if (!TextUtils.isEmpty(comment)) {
					serverClient.addComment(comment, remedyGuid, replyCommentId, new ServerClient.ServerResponseListener() {
						
						public void onResponse(boolean success, Object result) {
							dialog.dismiss();
							btn.setEnabled(true);
							// On failure the screen stays open with the typed comment, so the user
							// can try again.
							if (!success) {
								if (result instanceof ErrorMessage) {
									Utils.displayErrorMsg(AddCommentScreen.this, (ErrorMessage) result);
								}
								return;
							}
							// Sent to any receiver registered for REFRESH_REMEDY, with the remedy
							// GUID under the "guid" extra.
							Intent intent = new Intent("REFRESH_REMEDY");
							intent.putExtra("guid", remedyGuid);
							sendBroadcast(intent);
							
							Intent i = new Intent();
							// The text is read again from the field at response time and handed
							// back as the activity result.
							i.putExtra(COMMENT_KEY, edit.getText().toString());
							setResult(RESULT_OK, i);
							finish();
						}
					});
				} else {
					// Empty input sends nothing; restoring the button and closing the dialog let
					// the user type and try again.
					dialog.dismiss();
					btn.setEnabled(true);
				}
			}

		});
	}
	
	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed is dismissed here so its window is
		// not leaked.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

}
