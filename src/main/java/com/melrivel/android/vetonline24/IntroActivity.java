/*
 * Fetches the intro pages from the service on creation and lists them as plain text. It offers two
 * ways on: registration in a child screen, or a log-in that stores the user and hands over to the
 * start screen. Every parsed reply's message is shown as an alert. A null or unparsable reply
 * shows the connection error alert.
 */
package com.melrivel.android.vetonline24;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intro pages for a visitor with no stored user, with sign-up and log-in.
 */
public class IntroActivity extends VolBaseActivity
{
	/**
	 * The only request code that onActivityResult acts on.
	 */
	private static final int REQUEST_CODE_REGISTRATION = 1;

	private ListView mIntroListView;
	private EditText mEmailField;
	private EditText mPasswField;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		mIntroListView = (ListView) findViewById(R.id.intro_list);
		mEmailField = (EditText) findViewById(R.id.intro_email);
		mPasswField = (EditText) findViewById(R.id.intro_passw);

		WebService.getIntroPages(new HttpRequest.HttpRequestListener()
		{
			@Override
			public void onHttpResponse(String responseString)
			{
				if (responseString == null) {
					showConnectionErrorAlert();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(responseString);
						showAlertWithMessage(jsonObject.getString("message"));

						if (jsonObject.getBoolean("success")) {
							JSONArray pages = jsonObject.getJSONArray("data");
							// Each successful reply fills a new adapter, so the list is replaced
							// rather than appended to.
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(IntroActivity.this, android.R.layout.simple_list_item_1);
							for (int i = 0; i < pages.length(); i++) {
								// Each page is HTML. fromHtml(...).toString() keeps the text and
								// drops the markup, so styling and links are lost in the plain
								// rows.
								adapter.add(Html.fromHtml(pages.getString(i)).toString());
							}
							mIntroListView.setAdapter(adapter);
						}
					} catch (JSONException exc) {
						exc.printStackTrace();

						showConnectionErrorAlert();
					}
				}
			}
		});
	}

	public void signupButtonClicked(View v)
	{
		startActivityForResult(new Intent(this, RegistrationActivity.class), REQUEST_CODE_REGISTRATION);
	}

	public void loginButtonClicked(View v)
	{
		// Email and password are sent exactly as typed, without trimming.
		WebService.loginForUser(mEmailField.getText().toString(), mPasswField.getText().toString(), new HttpRequest.HttpRequestListener()
		{
			@Override
			public void onHttpResponse(String responseString)
			{
				if (responseString == null) {
					showConnectionErrorAlert();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(responseString);
						showAlertWithMessage(jsonObject.getString("message"));

						// Store the user and let the start screen route it
						if (jsonObject.getBoolean("success")) {
							JSONObject data = jsonObject.getJSONObject("data");
							// The returned row becomes the cached user row that other screens
							// read, such as the home's name and credits.
							mApplication.mUserDbRow = data;
							mApplication.mPersistentUserData.mUserId = data.getInt("useID");
							// Only a useVETID above 0 sets the ask-how-to-log-in flag. A value of
							// 0 gives false.
							mApplication.mPersistentUserData.mAskHowToLogIn = data.getInt("useVETID") > 0;
							// This log-in is always as the user. save writes all three fields so
							// they survive a restart.
							mApplication.mPersistentUserData.mLoggedInAsUser = true;
							mApplication.mPersistentUserData.save();

							startActivity(new Intent(IntroActivity.this, StartActivity.class));
							// Finishing takes the intro off the back stack, so Back from the next
							// screen doesn't return here.
							finish();
						}
					} catch (JSONException exc) {
						exc.printStackTrace();

						showConnectionErrorAlert();
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The registration has already opened the home
		if (requestCode == REQUEST_CODE_REGISTRATION && resultCode == RESULT_OK) {
			// Only a registration that returns RESULT_OK closes the intro. A cancelled one leaves
			// it open.
			finish();
		}
	}
}
