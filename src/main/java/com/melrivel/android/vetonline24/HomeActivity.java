/*
 * Shows the logged-in user's name and credit balance from the application's cached user row, and
 * refreshes that row each time the screen comes to the front. It also starts credit buying or a
 * vet call. Calling a vet first checks the promo field's code with the service. Only on success
 * does it open the specialization list, passing the reply's data object along as a JSON string.
 */
package com.melrivel.android.vetonline24;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's home: name and credits, buying credits and calling a vet.
 */
public class HomeActivity extends VolBaseActivity
{
	private TextView mNameView;
	private TextView mCreditsView;
	private EditText mPromoField;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		mNameView = (TextView) findViewById(R.id.home_name);
		mCreditsView = (TextView) findViewById(R.id.home_credits);
		mPromoField = (EditText) findViewById(R.id.home_promo);

		// The cached row can be absent at creation. The views then stay empty until the reload in
		// onResume returns.
		if (mApplication.mUserDbRow != null) {
			showUserData();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The reply string isn't read here. showUserData redraws from mApplication.mUserDbRow, and
		// it runs after every reload, failed or not.
		reloadUserData(new HttpRequest.HttpRequestListener()
		{
			@Override
			public void onHttpResponse(String responseString)
			{
				showUserData();
			}
		});
	}

	private void showUserData()
	{
		try {
			// Both names are read before setText. A missing field throws first, which leaves the
			// name view as it was and skips the credits line too.
			mNameView.setText(String.format("%s %s",
					mApplication.mUserDbRow.getString("useFNAME"),
					mApplication.mUserDbRow.getString("useLNAME")));
			// The raw credit count becomes display text through the base class's
			// stringFromCreditsNumber.
			mCreditsView.setText(stringFromCreditsNumber(mApplication.mUserDbRow.getInt("useCREDITS")));
		} catch (JSONException exc) {
			exc.printStackTrace();
		}
	}

	public void buyCreditsButtonClicked(View v)
	{
		startActivity(new Intent(this, SelectCreditActivity.class));
	}

	public void callVetButtonClicked(View v)
	{
		// The code is sent as typed, an empty field included, together with 1 and the stored user
		// id. The service's answer decides whether the call may go ahead.
		WebService.checkPromoCode(mPromoField.getText().toString(), 1, mApplication.mPersistentUserData.mUserId, new HttpRequest.HttpRequestListener()
		{
			@Override
			public void onHttpResponse(String responseString)
			{
				if (responseString == null) {
					showConnectionErrorAlert();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(responseString);
						// The message is shown for both outcomes, so a rejected code explains
						// itself and the user stays on this screen.
						showAlertWithMessage(jsonObject.getString("message"));

						// The promo parameters travel on to the vet list and the call
						if (jsonObject.getBoolean("success")) {
							startActivity(new Intent(HomeActivity.this, SpecializationsActivity.class)
									.putExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE, jsonObject.getJSONObject("data").toString()));
						}
					} catch (JSONException exc) {
						exc.printStackTrace();

						showConnectionErrorAlert();
					}
				}
			}
		});
	}
}
