/*
 * Lists the credit packages offered by the server and walks the user through buying one.
 * loadPackageList fills mPackageList and the list view from the same JSON array in the same order,
 * so a list position is also an index into mPackageList. A tap first requires a stored card token
 * in the user row. It then asks the server to check the promo code for that package. A successful
 * check leads to askForProceeding, which confirms credits and price and, on the positive button,
 * sends the purchase and reloads user data.
 */
package com.melrivel.android.vetonline24;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCreditActivity extends VolBaseActivity
{
	private VolApplication mApplication;
	private ListView mPackageListView;
	/**
	 * Null until the first successful package reply; the item click handler reads it by position.
	 */
	private JSONArray mPackageList;
	private EditText mPromoField;
	private ProgressBar mLoadingIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_credit);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mApplication = (VolApplication) getApplication();
		mPromoField = (EditText) findViewById(R.id.select_credit_promo);
		mPackageListView = (ListView) findViewById(R.id.select_credit_list);
		mLoadingIndicator = (ProgressBar) findViewById(R.id.select_credit_loading);

		mPackageListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				String cardToken = null;
				try {
					// A missing key throws and leaves cardToken null, so it produces the same
					// no-card alert as an empty token.
					cardToken = mApplication.mUserDbRow.getString("useSTRIPETOKEN");
				} catch (JSONException exc) {
					exc.printStackTrace();
				}

				if (cardToken == null || cardToken.length() == 0) {
					showAlertWithMessage(getString(R.string.no_card_registered));
				} else {
					try {
						// A JSON error in this block, such as a package without "pacID", is only
						// printed, and the tap has no visible effect.
						final JSONObject creditPack = mPackageList.getJSONObject(position);

						// If has card, check selected pack
						WebService.checkPromoCodeForPurchase(mPromoField.getText().toString(), mApplication.mPersistentUserData.mUserId,
								creditPack.getInt("pacID"), new HttpRequest.HttpRequestListener()
								{
									@Override
									public void onHttpResponse(String responseString)
									{
										if (responseString == null) {
											// Failed
											showConnectionErrorAlert();
										} else {
											try {
												JSONObject jsonObject;

												jsonObject = new JSONObject(responseString);
												showAlertWithMessage(jsonObject.getString("message"));

												if (jsonObject.getBoolean("success")) {
													askForProceeding(jsonObject.getJSONObject("data"));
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
					}
				}
			}
		});

		// Runs once at creation, so the promo text sent with it is whatever the field holds at
		// that moment.
		loadPackageList();
	}

	private void loadPackageList()
	{
		// Show loading
		mLoadingIndicator.setVisibility(View.VISIBLE);
		
		// Send request
		WebService.getCreditsPricesWithPromoCode(mPromoField.getText().toString(), new HttpRequest.HttpRequestListener()
		{
			// The loading indicator is hidden before the reply is checked, so it also disappears
			// on a failed or null reply.
			@Override
			public void onHttpResponse(String responseString)
			{
				// Hide loading indicator
				mLoadingIndicator.setVisibility(View.GONE);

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

						// If successful, fill the package list
						if (jsonObject.getBoolean("success")) {
							// Names are added in array order, keeping each list position aligned
							// with its entry here.
							mPackageList = jsonObject.getJSONArray("data");

							List<String> packageNames = new ArrayList<String>();
							for (int i=0; i < mPackageList.length(); i++) {
								// Only the "&euro;" entity is turned into the euro sign. Any other
								// entity is shown as it stands.
								packageNames.add(mPackageList.getJSONObject(i).getString("pacNAME").replace("&euro;", "\u20ac"));
							}
							
							mPackageListView.setAdapter(new ArrayAdapter<String>(SelectCreditActivity.this, android.R.layout.simple_list_item_1, packageNames));
						}
					} catch (JSONException exc) {
						exc.printStackTrace();

						showConnectionErrorAlert();
					}
				}
			}
		});
	}

	private void askForProceeding(final JSONObject data)
	{
		// Stays empty if "credits" or "price" is missing, so the dialog then shows only the
		// proceed question.
		String formattedText = "";
		
		try {
			// The wording depends on whether the promo field has text now, which may differ from
			// the text sent with the earlier check.
			if (mPromoField.getText().toString().length() > 0) {
				formattedText = String.format(getString(R.string.credits_for_price_with_promo_code), data.getInt("credits"), data.getString("price"));
			} else {
				formattedText = String.format(getString(R.string.credits_for_price), data.getInt("credits"), data.getString("price"));
			}
		} catch (JSONException exc) {
			exc.printStackTrace();
		}
		
		showConfirmWithMessage(getString(R.string.proceed_with_purchase) + "\n\n" + formattedText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					try {

						// Price is read here as a double while the dialog text read it as a
						// string; "code" comes from the check reply's data.
						WebService.buyCreditsForUser(mApplication.mPersistentUserData.mUserId, 
								data.getInt("credits"), data.getDouble("price"), data.getString("code"), new HttpRequest.HttpRequestListener()
						{
							@Override
							public void onHttpResponse(String responseString)
							{
								if (responseString == null) {
									// Failed
									showConnectionErrorAlert();
								} else {
									try {
										JSONObject jsonObject;

										jsonObject = new JSONObject(responseString);
										showAlertWithMessage(jsonObject.getString("message"));

										if (jsonObject.getBoolean("success")) {
											// Refreshes the stored user data after a successful
											// purchase; the reply to the reload is ignored.
											reloadUserData(new HttpRequest.HttpRequestListener()
											{
												@Override
												public void onHttpResponse(String responseString)
												{
													// nothing
												}
											});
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
					}
				}
					break;
				// Any button other than the positive one makes no purchase.
				default:
					break;
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home button closes the screen; every item still goes on to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
