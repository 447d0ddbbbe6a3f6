/*
 * Lets the user sign in, sign up or ask for a password reset, and shows who is signed in next to a
 * sign-out button. One form serves both modes: the name field is hidden for sign-in and shown for
 * sign-up, and that visibility alone decides the mode. A valid submit goes to ServerClient with
 * this activity as the listener. onResponse stores a returned User in the shared AppStatus,
 * broadcasts AILMENTS and SIGNIN, sets the activity result and finishes, whether the call
 * succeeded or not.
 */
package com.calrozo.cureit.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.CureItApp;
import com.calrozo.cureit.R;
import com.calrozo.cureit.model.User;
import com.calrozo.cureit.network.ErrorMessage;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.ui.Utils;

public class LoginScreen extends SherlockActivity implements ServerClient.ServerResponseListener {
	/**
	 * One watcher is shared by all three fields and removed in onDestroy.
	 */
	private LoginTextWatcher textWatcher;
	private Button signout;
	private TextView txtNameTitle, signedUserTxt;
	private View signedUserView;
	private EditText editEmail, editName, editPassword;
	private AppStatus appStatus;
	private ServerClient serverClient;
	/**
	 * Filled by checkFieldsValid and read when the request is sent; userName is refreshed only in
	 * sign-up mode.
	 */
	private String userEmail, userPwd, userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);
		View customView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		getSupportActionBar().setCustomView(customView);
		appStatus = ((CureItApp) getApplication()).getAppStatus();
		serverClient = new ServerClient(this, appStatus);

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
		tv.setText(R.string.signin);

		textWatcher = new LoginTextWatcher();
		txtNameTitle = (TextView) findViewById(R.id.nameTitle);
		editName = (EditText) findViewById(R.id.name);
		editName.addTextChangedListener(textWatcher);
		editEmail = (EditText) findViewById(R.id.email);
		editEmail.addTextChangedListener(textWatcher);
		editPassword = (EditText) findViewById(R.id.password);
		editPassword.addTextChangedListener(textWatcher);
		signedUserView = findViewById(R.id.signed_user_view);
		signedUserTxt = (TextView) findViewById(R.id.signed_user_txt);
		signout = (Button) findViewById(R.id.signout);
		signout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sign-out clears the stored user before refreshing the view, so the signed-user
				// panel hides. Favourites and the held ailments are cleared, then AILMENTS is
				// broadcast.
				appStatus.storeUserInfo(null);
				manageSignedUserView();
				serverClient.clearFavs();
				appStatus.setCurrentAilments(null);
				sendBroadcast(new Intent("AILMENTS"));
			}
		});

		Button signin = (Button) findViewById(R.id.signin);
		signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In sign-up mode the first press only switches back to sign-in, without sending
				// anything.
				if (isDisplayNameVisible()) {
					toggleDisplayNameVisible(false);
				} else if (checkFieldsValid()) {
					serverClient.loginUser(userEmail, userPwd, LoginScreen.this);
				}
			}
		});
		Button signup = (Button) findViewById(R.id.signup);
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press reveals the name field; only a press made while it is visible
				// validates and sends the sign-up.
				if (!isDisplayNameVisible()) {
					toggleDisplayNameVisible(true);
				} else if (checkFieldsValid()) {
					serverClient.signupUser(userName, userEmail, userPwd, LoginScreen.this);
				}
			}
		});

		TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);
		forgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = editEmail.getText().toString();
				// Only emptiness is checked here, not the '@' test used by checkFieldsValid.
				if (email.length() <= 0) {
					Utils.showMessageBox(LoginScreen.this, -1,
							R.string.error_forget_password);
				} else {
					// A separate listener keeps this activity open after the reset call, unlike
					// onResponse. A failure whose result is not an ErrorMessage shows nothing.
					serverClient.resetPassword(email, new ServerClient.ServerResponseListener() {
						@Override
						public void onResponse(boolean success, Object result) {
							if (success) {
								Utils.showMessageBox(LoginScreen.this, -1, R.string.password_reset_sent);
							} else if (result instanceof ErrorMessage) {
								Utils.displayErrorMsg(LoginScreen.this, (ErrorMessage) result);
							}
						}
					});
				}
			}
		});

		manageSignedUserView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		editEmail.removeTextChangedListener(textWatcher);
		editName.removeTextChangedListener(textWatcher);
		editPassword.removeTextChangedListener(textWatcher);
	}

	private void toggleDisplayNameVisible(boolean visible) {
		txtNameTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
		editName.setVisibility(visible ? View.VISIBLE : View.GONE);
		getSupportActionBar().setTitle(visible ? R.string.signup : R.string.signin);
	}

	private boolean isDisplayNameVisible() {
		// The mode is read from the label's visibility rather than stored in a field.
		return txtNameTitle.getVisibility() == View.VISIBLE;
	}

	private boolean checkFieldsValid() {
		boolean valid = false;
		// Fields are checked in the order name, email, password, and checking stops at the first
		// bad one, so at most one error shows. For example, an empty email leaves the password
		// unread and unchecked.
		if (isDisplayNameVisible()) {
			userName = editName.getText().toString();
			if (TextUtils.isEmpty(userName)) {
				editName.setError(getString(R.string.login_screen_error));
				return valid;
			}
		}

		userEmail = editEmail.getText().toString();
		if (TextUtils.isEmpty(userEmail)) {
			editEmail.setError(getString(R.string.login_screen_error));
		} else if (!userEmail.contains("@")) {
			editEmail.setError(getString(R.string.login_screen_invalid_email));
		} else {
			userPwd = editPassword.getText().toString();
			if (TextUtils.isEmpty(userPwd)) {
				editPassword.setError(getString(R.string.login_screen_error));
			} else {
				valid = true;
			}
		}
		return valid;
	}

	@Override
	public void onResponse(boolean success, Object result) {
		if (success) {
			if (result instanceof User) {
				appStatus.storeUserInfo((User) result);
			}
		} else {
			if (result instanceof ErrorMessage) {
				Utils.displayErrorMsg(this, (ErrorMessage) result);
			}
		}

		// The broadcasts, the result and finish also run on failure, so a failed sign-in still
		// closes the screen after its error message is shown.
		manageSignedUserView();
		sendBroadcast(new Intent("AILMENTS"));
		sendBroadcast(new Intent("SIGNIN"));
		// The caller sees RESULT_OK whenever the server reported success, even if the result was
		// not a User.
		setResult(success ? RESULT_OK : RESULT_CANCELED, null);
		finish();
	}

	private void manageSignedUserView() {
		// The panel follows isUserAuthenticated, while its text changes only when getUserInfo is
		// non-null; otherwise the old text is left in place.
		signedUserView.setVisibility(appStatus.isUserAuthenticated() ? View.VISIBLE : View.GONE);
		if (appStatus.getUserInfo() != null)
			signedUserTxt.setText(String.format(getString(R.string.signed_user_text),
					appStatus.getUserInfo().UserName));
	}

	private void clearErrors() {
		// Any change in any of the three fields clears the errors on all of them.
		editEmail.setError(null);
		editName.setError(null);
		editPassword.setError(null);
	}

	private class LoginTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			clearErrors();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			clearErrors();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			clearErrors();
		}
	}
}
