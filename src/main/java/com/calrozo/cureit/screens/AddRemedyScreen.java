/*
 * Lets the user submit a new remedy for the ailment whose GUID arrives in the intent extras. A tap
 * sends the title and procedure through ServerClient, with this activity as the response listener.
 * A signed-out user is first sent to LoginScreen, and the post runs in onActivityResult once login
 * returns RESULT_OK. The button is disabled when a post starts from a tap. It is enabled again on
 * any response or when a field is empty.
 */
package com.calrozo.cureit.screens;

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
import com.calrozo.cureit.AppStatus;
import com.calrozo.cureit.CureItApp;
import com.calrozo.cureit.R;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.ui.Utils;

public class AddRemedyScreen extends SherlockActivity implements ServerClient.ServerResponseListener {
	
	public static final String AILMENT_GUID_ID_KEY = "AILMENT_GUID_ID_KEY";
	
	private ServerClient serverClient;
	private AppStatus appStatus;
	private Button btn;
	private EditText edtTitle;
	private EditText edtProcedure;
	private String ailmentGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_remedy);
		
		final View customView  = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		getSupportActionBar().setCustomView(customView);
		appStatus = ((CureItApp)getApplication()).getAppStatus();
		serverClient = new ServerClient(this, appStatus);

		ImageView actionbarBack = (ImageView) customView.findViewById(R.id.back_button);
		actionbarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		actionbarBack.setVisibility(View.VISIBLE);
		customView.findViewById(R.id.drawer).setVisibility(View.GONE);
		TextView title = (TextView) customView.findViewById(R.id.title);
		title.setText(R.string.add_remedy);
		
		ailmentGuid = getIntent().getExtras().getString(AILMENT_GUID_ID_KEY);
		edtTitle = (EditText) findViewById(R.id.title_edit);
		edtProcedure = (EditText) findViewById(R.id.procedure_edit);
		btn = (Button) findViewById(R.id.add_remedy);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A signed-out user's input stays in the form and the button stays enabled; the
				// post happens only after login returns.
				if (!appStatus.isUserAuthenticated()) {
					startActivityForResult(new Intent(AddRemedyScreen.this, LoginScreen.class), 0);
				} else {
					btn.setEnabled(false);
					postRemedy();
				}
			}

		});
	}

	/**
	 * On success a message box is shown and the screen finishes; on failure nothing is shown and
	 * the button is simply enabled again so the user can retry.
	 */
	public void onResponse(boolean success, Object result) {
		if (success) {
			Utils.showMessageBox(this, R.string.app_name, R.string.add_remedy_success);
			finish();
		}
		btn.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LoginScreen is the only activity started for a result here, so requestCode is not
		// checked; any other result code, such as a cancel, leaves the form unsent.
		if (resultCode == RESULT_OK) {
			postRemedy();
		}
	}
	
	private void postRemedy() {
		String title = edtTitle.getText().toString();
		String procedure = edtProcedure.getText().toString();

		// Both fields must be non-empty; otherwise no request is made and the button is enabled
		// again.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(procedure)) {
			serverClient.addRemedy(ailmentGuid, title, procedure, this);
		} else {
			btn.setEnabled(true);
		}
	}

}
