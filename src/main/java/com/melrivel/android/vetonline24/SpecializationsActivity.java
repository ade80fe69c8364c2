/*
 * Shows one level of the animal and specialization tree fetched from the server, and opens the vet
 * list for a chosen entry that has vets. The parent id from the starting intent picks both the
 * title and the level requested. Each row name carries a one-character prefix recording whether it
 * has vets; the custom adapter strips it and uses it to pick the text color. Row images come from
 * the application image cache and are loaded on demand.
 */
package com.melrivel.android.vetonline24;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecializationsActivity extends VolBaseActivity
{

	/**
	 * Intent extra holding the id whose children are listed; when absent it reads as 0.
	 */
	public static final String INTENT_EXTRA_PARENT_ID = "com.melrivel.android.vetonline24.parent_id";
	/**
	 * Promo code handed through this screen unchanged to VetListActivity.
	 */
	public static final String INTENT_EXTRA_PARAMS_PROMO_CODE = "com.melrivel.android.vetonline24.params_promo_code";
	
	private ListView mAnimalListView;
	private VolApplication mApplication;
	/**
	 * Kept so a clicked position can be mapped back to its JSON entry; rows are built in the same
	 * order.
	 */
	private JSONArray mSpecializationList;
	private SimpleAdapter mSimpleAdapter;
	private Intent mCallingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_specializations);

		mApplication = (VolApplication) getApplication();
		mAnimalListView = (ListView) findViewById(R.id.specialization_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mCallingIntent = getIntent();

		// 0 is the default, so a missing extra or any value of 0 or below selects the top level
		// and its title.
		int parentId = mCallingIntent.getIntExtra(INTENT_EXTRA_PARENT_ID, 0);
		if (parentId > 0) {
			setTitle(R.string.choose_specialization);
		} else {
			setTitle(R.string.choose_animal);
		}

		// Send request
		WebService.getSpecializationsWithParent(parentId, new HttpRequest.HttpRequestListener()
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

						// If successful, fill the specialization list
						if (jsonObject.getBoolean("success")) {
							mSpecializationList = jsonObject.getJSONArray("data");

							List<Map<String, String>> items = new ArrayList<Map<String, String>>();
							for (int i = 0; i < mSpecializationList.length(); i++) {
								JSONObject spec = mSpecializationList.getJSONObject(i);
								String name = spec.getString("speNAME");
								int vetCount = spec.getInt("vet_num");
								Map<String, String> map = new HashMap<String, String>();
								// For example "Dogs" with vet_num 3 becomes "1Dogs" and with
								// vet_num 0 becomes "0Dogs"; the prefix also makes the string
								// non-empty for charAt(0) in setViewText.
								map.put("name", (vetCount > 0 ? "1" : "0") + name);	// Prefix with 0 or 1, will be parsed when showing
								map.put("imgurl", Uri.parse(spec.getString("imgurl")).toString());
								items.add(map);
							}

							mSimpleAdapter = new SimpleAdapter(SpecializationsActivity.this, items, R.layout.listitem_specialization, new String[] {
									"name", "imgurl"
							}, new int[] {
									R.id.listitem_specialization_name, R.id.listitem_specialization_img
							})
							{
								@Override
								public void setViewText(TextView v, String text)
								{
									// Only the name view is bound here; any other text view
									// receives no text.
									switch (v.getId()) {
										case R.id.listitem_specialization_name:
											// Rows with vets are black and rows without are gray;
											// the first character is then dropped, so "1Dogs"
											// shows as "Dogs".
											if (text.charAt(0) == '1') {
												v.setTextColor(getResources().getColor(android.R.color.black));
											} else {
												v.setTextColor(getResources().getColor(android.R.color.darker_gray));
											}

											v.setText(text.substring(1));
											break;
									}
								}

								@Override
								public void setViewImage(final ImageView v, String value)
								{
									switch (v.getId()) {
										case R.id.listitem_specialization_img:
											// A cached bitmap is shown at once; otherwise an
											// asynchronous load is started for this URL.
											Bitmap image = mApplication.mImageCache.imageForUrl(value);

											if (image != null) {
												v.setImageBitmap(image);
											} else {
												// Not cached yet, load it
												mApplication.mImageCache.loadImageForUrl(value, new ImageCache.ImageLoaderListener()
												{
													@Override
													public void onImageLoaded(Bitmap image)
													{
														// The row view may have been reused for another item
														// by the time the load ends, so after setting the
														// bitmap the list is redrawn to rebind each visible
														// row to its own data.
														v.setImageBitmap(image);

														// Reload list
														mSimpleAdapter.notifyDataSetChanged();
													}
												});
											}
											break;
									}
								}
							};

							mAnimalListView.setAdapter(mSimpleAdapter);
							mAnimalListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
								{
									try {
										// Prepare list of vets from selected spec
										final JSONObject spec = mSpecializationList.getJSONObject(position);
										// Rows without vets, shown in gray, ignore the tap.
										if (spec.getInt("vet_num") > 0) {
											SpecializationsActivity.this.startActivity(new Intent(SpecializationsActivity.this, VetListActivity.class)
													.putExtra("com.melrivel.android.vetonline24.first_level", true)
													.putExtra("com.melrivel.android.vetonline24.spec_id", spec.getInt("speID"))
													.putExtra(INTENT_EXTRA_PARAMS_PROMO_CODE, mCallingIntent.getStringExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE)));

										}
									} catch (JSONException exc) {
										exc.printStackTrace();
									}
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
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
