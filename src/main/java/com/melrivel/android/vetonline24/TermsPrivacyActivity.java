/*
 * Shows the terms and privacy clauses fetched from the server as a list of checkable rows, then
 * registers the user with the data passed in the starting intent once the required rows are
 * ticked. onCreate requests the clauses, shows the server's mandatory message and fills the list.
 * Each row tap records its state in checkStatus, which confirmButtonClicked reads later.
 * Registration takes a Facebook or an e-mail path depending on an intent flag. A successful reply
 * stores the returned user row in the shared application object, saves the login state and opens
 * the home screen.
 */
package com.melrivel.android.vetonline24;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.melrivel.android.vetonline24.HttpRequest.HttpRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class TermsPrivacyActivity extends VolBaseActivity {
	private VolApplication mApplication;
	private JSONArray mRowMessages;
	private ArrayAdapter<String> mArrayAdapter;
	private ListView mTosListView;
	/**
	 * One flag per clause row, indexed by list position; rows 0 to 2 gate confirmation and row 3
	 * is sent as the last boolean of the registration call.
	 */
	private boolean[] checkStatus = {false, false, false, false};
	/**
	 * Server text shown when the clauses arrive and again when confirmation is tried without the
	 * required rows; it stays null until the clause request succeeds.
	 */
	private String mMandatoryMessage;
	/**
	 * Kept so confirmButtonClicked can read the registration extras after the user has ticked the
	 * rows.
	 */
	private Intent mCallingIntent;

	/**
	 * Extras the caller puts in the starting intent; when this flag is true the FB id path is
	 * used, otherwise the password extra is sent.
	 */
	public static final String INTENT_EXTRA_FB_REGISTRATION = "com.melrivel.android.vetonline24.fb_registration";
	public static final String INTENT_EXTRA_FB_ID = "com.melrivel.android.vetonline24.fb_id";
	public static final String INTENT_EXTRA_FIRST_NAME = "com.melrivel.android.vetonline24.first_name";
	public static final String INTENT_EXTRA_LAST_NAME = "com.melrivel.android.vetonline24.last_name";
	public static final String INTENT_EXTRA_EMAIL = "com.melrivel.android.vetonline24.email";
	public static final String INTENT_EXTRA_PASSWORD = "com.melrivel.android.vetonline24.password";

	HttpRequestListener mRegistrationCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_privacy);

		mApplication = (VolApplication) getApplication();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mCallingIntent = getIntent();
		mTosListView = (ListView) findViewById(R.id.tos_listView);

		WebService.getTermsPrivacy(new HttpRequestListener() {
			@Override
			public void onHttpResponse(String responseString) {
				// A null reply counts as a network failure; a parse error or missing key reaches
				// the catch and shows the same alert.
				if(responseString == null)
					showConnectionErrorAlert();
				else {
					try {
						JSONObject jsonObject = new JSONObject(
								responseString);
						mMandatoryMessage = jsonObject.getString("message");
						mRowMessages = jsonObject.getJSONArray("data");

						showAlertWithMessage(mMandatoryMessage);

						mArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.listitem_terms);

						// Each clause arrives as HTML; fromHtml(...).toString() drops the tags so
						// the row shows plain text.
						for(int i=0; i<mRowMessages.length(); i++)
							mArrayAdapter.add(Html.fromHtml(mRowMessages.getString(i)).toString());
						mTosListView.setAdapter(mArrayAdapter);
						mTosListView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The drawable and checkStatus simply mirror whatever isChecked
								// reports at tap time.
								CheckedTextView tv = (CheckedTextView) view;

								if (tv.isChecked()) {
									tv.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
									checkStatus[position] = true;
								} else {
									tv.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
									checkStatus[position] = false;
								}
							}
						});

					} catch (Exception e) {
						showConnectionErrorAlert();
					}
				}
			}
		});
	}

	public void confirmButtonClicked(View v) {
		// Check that the first three (mandatory) checkboxes have been checked.
		boolean ok = true;
		for(int i=0; i<3; i++)
			if(!checkStatus[i])
				ok = false;

		if(ok) {
			// Shared reply handler for both registration paths: the server message is always
			// shown, and only on success is the user row stored, its useID copied to persistent
			// data and the login flags saved before the screen changes.
			mRegistrationCallback = new HttpRequestListener() {
				@Override
				public void onHttpResponse(String responseString) {
					if (responseString == null)
						showConnectionErrorAlert();
					else {
						try {
							JSONObject jsonObject = new JSONObject(responseString);
							showAlertWithMessage(jsonObject.getString("message"));

							if (jsonObject.getBoolean("success")) {
								mApplication.mUserDbRow = jsonObject.getJSONObject("data");
								mApplication.mPersistentUserData.mUserId = mApplication.mUserDbRow.getInt("useID");
								mApplication.mPersistentUserData.mAskHowToLogIn = false;
								mApplication.mPersistentUserData.mLoggedInAsUser = true;
								mApplication.mPersistentUserData.save();
								showUserHome();
							}
						} catch (Exception e) {
							showConnectionErrorAlert();
						}
					}
				}
			};

			// The flag defaults to false, so an intent without it takes the e-mail and password
			// path.
			if(mCallingIntent.getBooleanExtra(INTENT_EXTRA_FB_REGISTRATION, false)) {
				WebService.registrationForFbUser(mCallingIntent.getStringExtra(INTENT_EXTRA_FB_ID),
						mCallingIntent.getStringExtra(INTENT_EXTRA_FIRST_NAME),
						mCallingIntent.getStringExtra(INTENT_EXTRA_LAST_NAME),
						mCallingIntent.getStringExtra(INTENT_EXTRA_EMAIL),
						false,
						checkStatus[3],
						mRegistrationCallback);
			}
			else {
				WebService.registrationForUser(mCallingIntent.getStringExtra(INTENT_EXTRA_FIRST_NAME),
						mCallingIntent.getStringExtra(INTENT_EXTRA_LAST_NAME),
						mCallingIntent.getStringExtra(INTENT_EXTRA_EMAIL),
						mCallingIntent.getStringExtra(INTENT_EXTRA_PASSWORD),
						mCallingIntent.getStringExtra(INTENT_EXTRA_PASSWORD),
						false,
						checkStatus[3],
						mRegistrationCallback);
			}
		}
		else
			showAlertWithMessage(mMandatoryMessage);
	}

	private void showUserHome() {
		// HomeActivity is started before RESULT_OK is set and this screen finishes, so the caller
		// sees success while the home screen is on top.
		Intent userIntent = new Intent(this, HomeActivity.class);
		startActivity(userIntent);
		// this activity will end its job and return to caller
		setResult(Activity.RESULT_OK);
		finish();
	}

	// Handle the action bar up button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button closes the screen without setting a result, so the caller gets the default
		// RESULT_CANCELED.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
