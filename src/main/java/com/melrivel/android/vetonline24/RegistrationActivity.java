/*
 * Registers a new account either from the typed form fields or from a Facebook profile, and after
 * a successful server reply opens TermsPrivacyActivity for a result carrying the registration
 * details. Both paths read the same reply format: a JSON object whose "message" is shown and whose
 * "success" flag decides whether to continue. The Facebook path chains three asynchronous steps:
 * the SDK login, a Graph request for the profile, then the server registration. onActivityResult
 * feeds the SDK its login result through mCallbackManager and closes this screen with RESULT_OK
 * once the terms screen returns RESULT_OK.
 */
package com.melrivel.android.vetonline24;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends VolBaseActivity
{
	/**
	 * Request code for the terms screen; onActivityResult compares against it to tell the terms
	 * result apart from the Facebook login result, which arrives through the same method.
	 */
	private static final int REQUEST_CODE_TERMS = 1;

	private EditText mFirstNameField;
	private EditText mLastNameField;
	private EditText mEmailField;
	private EditText mPasswField;
	private EditText mRepeatPasswField;
	/**
	 * Created anew on each Facebook button press and null until then; onActivityResult forwards
	 * results to it only once it is set.
	 */
	private CallbackManager mCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mFirstNameField = (EditText) findViewById(R.id.reg_first_name);
		mLastNameField = (EditText) findViewById(R.id.reg_last_name);
		mEmailField = (EditText) findViewById(R.id.reg_email);
		mPasswField = (EditText) findViewById(R.id.reg_passw);
		mRepeatPasswField = (EditText) findViewById(R.id.reg_rep_passw);
	}

	/**
	 * Sends the five form fields exactly as typed, with no local checks, and acts on the server
	 * reply. Any exception while reading the reply, such as unparseable text or a missing
	 * "message" or "success" key, ends in the connection error alert instead of a crash.
	 */
	public void signupButtonClicked(View v)
	{
		// Create request
		WebService.registrationForUser(mFirstNameField.getText().toString(), mLastNameField.getText().toString(),
				mEmailField.getText().toString(), mPasswField.getText().toString(), mRepeatPasswField.getText().toString(),
				true, false, new HttpRequest.HttpRequestListener()
				{
					@Override
					public void onHttpResponse(String responseString)
					{
						// Form response handler
						if (responseString == null) {
							// No response
							showConnectionErrorAlert();
						} else {
							try {
								JSONObject jsonObject;

								jsonObject = new JSONObject(responseString);

								// Show message in alert
								showAlertWithMessage(jsonObject.getString("message"));

								// If successful, continue to the terms and privacy screen
								if (jsonObject.getBoolean("success")) {
									// The extras read the fields again when the reply arrives, so
									// they hold the text at that moment, not the text sent with
									// the request. Only this path passes a password on.
									Intent termsAndCondIntent = new Intent(getApplicationContext(), TermsPrivacyActivity.class);
									termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.fb_registration", false);
									termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.first_name", mFirstNameField.getText().toString());
									termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.last_name", mLastNameField.getText().toString());
									termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.email", mEmailField.getText().toString());
									termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.password", mPasswField.getText().toString());
									RegistrationActivity.this.startActivityForResult(termsAndCondIntent, REQUEST_CODE_TERMS);
								}
							} catch (Exception e) {
								showConnectionErrorAlert();
							}
						}
					}
				});
	}

	public void signupWithFbButtonClicked(View v)
	{
		// A fresh manager is registered on each press, so the callback below belongs to the latest
		// login attempt.
		mCallbackManager = CallbackManager.Factory.create();

		// Register to Facebook login result
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				// Get user's profile from Facebook, register on our server and show dialog
				checkForFacebookUser();
			}

			// A cancelled login leaves the screen as it is and shows no alert.
			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(FacebookException exception)
			{
				showConnectionErrorAlert();
			}
		});

		// Call Facebook SDK login now
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	/**
	 * Fetches the signed-in Facebook profile and registers it on the server. The Graph request
	 * runs through GraphRequestAsyncTask, and its callback starts the server request; jsonObject
	 * is final so the inner reply handler can copy the profile into the terms intent.
	 */
	private void checkForFacebookUser()
	{
		Bundle parameters = new Bundle();
		// Only these four fields are requested; the registration below reads each with getString,
		// which throws when one is absent (for example an email the user did not share), landing
		// in the outer catch and its error alert.
		parameters.putString("fields", "id,first_name,last_name,email");
		GraphRequest meRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, null, new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				final JSONObject jsonObject = response.getJSONObject();

				// Failed Graph request has no profile
				if (jsonObject == null) {
					showConnectionErrorAlert();
					return;
				}

				try {
					WebService.registrationForFbUser(jsonObject.getString("id"), jsonObject.getString("first_name"),
							jsonObject.getString("last_name"), jsonObject.getString("email"), true, false,
							new HttpRequest.HttpRequestListener()
							{
								@Override
								public void onHttpResponse(String responseString)
								{
									// Form response handler
									if (responseString == null) {
										// No response
										showConnectionErrorAlert();
									} else {
										try {
											JSONObject responseObject;

											responseObject = new JSONObject(responseString);

											// Show message in alert
											showAlertWithMessage(responseObject.getString("message"));

											// If successful, continue to the terms and privacy screen with the Facebook profile
											if (responseObject.getBoolean("success")) {
												Intent termsAndCondIntent = new Intent(getApplicationContext(),
														TermsPrivacyActivity.class);
												termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.fb_registration", true);
												termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.first_name",
														jsonObject.getString("first_name"));
												termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.last_name",
														jsonObject.getString("last_name"));
												termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.email",
														jsonObject.getString("email"));
												termsAndCondIntent.putExtra("com.melrivel.android.vetonline24.fb_id",
														jsonObject.getString("id"));
												RegistrationActivity.this.startActivityForResult(termsAndCondIntent, REQUEST_CODE_TERMS);
											}
										} catch (JSONException exc) {
											exc.printStackTrace();

											showConnectionErrorAlert();
										}
									}
								}
							});
				} catch (JSONException exc) {
					exc.printStackTrace();

					showConnectionErrorAlert();
				}
			}
		});

		GraphRequestAsyncTask task = new GraphRequestAsyncTask(meRequest);
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Without this forwarding, the Facebook callback registered in signupWithFbButtonClicked
		// would never be called.
		if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}

		// Any other result, including a Facebook login result, leaves the screen open.
		if (requestCode == REQUEST_CODE_TERMS && RESULT_OK == resultCode) {
			setResult(RESULT_OK);

			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the action bar home button is handled; it closes the screen, and the call still
		// falls through to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
