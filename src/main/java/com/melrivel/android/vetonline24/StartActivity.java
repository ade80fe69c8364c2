package com.melrivel.android.vetonline24;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen that, after a fixed delay, routes to the intro or, for a stored user confirmed by
 * the server, to the home screen.
 */
public class StartActivity extends VolBaseActivity
{
	/**
	 * Delay in milliseconds.
	 */
	private final int SPLASH_DELAY = 2000;

	private ProgressBar mProgressBar;
	private VolApplication mApplication;
	private Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		mApplication = (VolApplication) getApplication();
		mProgressBar = (ProgressBar) findViewById(R.id.start_progressbar);

		mTimer = new Timer();
		mTimer.schedule(new TimerTask()
		{
			// run() executes on the Timer's own thread, not the main thread.
			@Override
			public void run()
			{
				// Should switch to home?
				if (mApplication.mPersistentUserData.mUserId > 0) {
					// Check for registered user to get fresh data
					WebService.getUser(String.valueOf(mApplication.mPersistentUserData.mUserId), new HttpRequest.HttpRequestListener()
					{
						@Override
						public void onHttpResponse(String responseString)
						{
							// Form response handler
							if (responseString == null) {
								// No response: the stored user is kept and the intro is shown.
								showConnectionErrorAlert();
								showIntro();
							} else {
								try {
									JSONObject jsonObject;
									jsonObject = new JSONObject(responseString);

									// Show message in alert
									showAlertWithMessage(jsonObject.getString("message"));

									// If successful, switch, otherwise forget the stored user
									if (jsonObject.getBoolean("success")) {
										mApplication.mUserDbRow = jsonObject.getJSONObject("data");
										
										// Switch screen
										showHome();
									} else {
										// A rejected user is forgotten and the intro is shown.
										mApplication.mPersistentUserData.mUserId = 0;
										mApplication.mPersistentUserData.save();
										showIntro();
									}
								} catch (JSONException exc) {
									exc.printStackTrace();

									showConnectionErrorAlert();
									showIntro();
								}
							}
						}
					});
				} else {
					showIntro();
				}
			}
		}, SPLASH_DELAY);
	}

	@Override
	protected void onDestroy()
	{
		// A splash screen left within the delay starts no other screen.
		mTimer.cancel();
		super.onDestroy();
	}

	private void showIntro()
	{
		startActivity(new Intent(this, IntroActivity.class));
		finish();
	}

	private void showHome()
	{
		if (mApplication.mPersistentUserData.mAskHowToLogIn) {
			showLoginModeSelect(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						// `which` is the item index: 0 for user, 1 for vet. The choice is saved so
						// this dialog is not shown again.
						case 0: // User
						{
							// Switch to user
							mApplication.mPersistentUserData.mAskHowToLogIn = false;
							mApplication.mPersistentUserData.mLoggedInAsUser = true;
							mApplication.mPersistentUserData.save();

							showUserHome();
						}
							break;
						case 1: // Vet
						{
							// Switch to vet
							mApplication.mPersistentUserData.mAskHowToLogIn = false;
							mApplication.mPersistentUserData.mLoggedInAsUser = false;
							mApplication.mPersistentUserData.save();

							showVetHome();
						}
							break;
					}
				}
			});
		} else if (mApplication.mPersistentUserData.mLoggedInAsUser) {
			showUserHome();
		} else {
			showVetHome();
		}
	}

	private void showUserHome()
	{
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	private void showVetHome()
	{
		startActivity(new Intent(this, VetHomeActivity.class));
		finish();
	}

}
