/*
 * Runs the vet's main screen: an online switch, the vet's name and photo, and a list of users
 * waiting to call, kept current by polling. Each status report through setVetOnlineStatus returns
 * the waiting queue, which rebuilds mCallList behind the SimpleAdapter, starts or stops a looping
 * sound, and schedules the next report five seconds later. Tapping a waiting user asks the server
 * for OpenTok session data, marks the vet busy, turns the switch off and launches CallActivity for
 * a result. Coming back turns the switch on again. mVetStatus is the state sent to the server; it
 * is saved across recreation and forced offline when the screen finishes.
 */
package com.melrivel.android.vetonline24;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.melrivel.android.vetonline24.HttpRequest.HttpRequestListener;
import com.melrivel.android.vetonline24.ImageCache.ImageLoaderListener;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Return codes:
 * - REQUEST_CODE_CALL : the vet is back from a call, set him online again.
 */

public class VetHomeActivity extends VolBaseActivity {
	private VolApplication mApplication;
	private Switch mOnlineSwitch;
	private CircularImageView mVetImgView;
	private TextView mVetNameView;
	/**
	 * Backing list of the SimpleAdapter; each map holds "name" and "when", bound to the two text
	 * rows. It is cleared and refilled in place so the adapter keeps the same reference.
	 */
	private List<Map<String, String>> mCallList;
	private ListView mCallingListView;
	/**
	 * Value sent to the server: 0 offline, 1 online, 2 busy during a call.
	 */
	private int mVetStatus = VET_STATUS_OFFLINE;
	private DateFormat mDateFormatter;
	/**
	 * Blocks a second OpenTok request while one is pending; any reply resets it.
	 */
	private boolean mUserRowClicked = false;
	/**
	 * Last queue from the server; list positions index into it, so its order must match mCallList.
	 */
	private JSONArray mWaitingCallList;
	private TextView mOnlineStatusView;
	private MediaPlayer mMediaPlayer;

	private final static int VET_STATUS_OFFLINE = 0;
	private final static int VET_STATUS_ONLINE = 1;
	private final static int VET_STATUS_BUSY = 2;
	private static final int REQUEST_CODE_CALL = 1;
	/**
	 * Delay in milliseconds between status reports, i.e. 5 s.
	 */
	private static final int ONLINE_POLLING_INTERVAL = 5000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vet_home);

		mVetImgView = (CircularImageView) findViewById(R.id.vethome_img);
		mVetNameView =  (TextView) findViewById(R.id.vethome_name);
		mOnlineSwitch = (Switch) findViewById(R.id.vethome_switch);
		mCallingListView = (ListView) findViewById(R.id.vethome_list);
		mOnlineStatusView = (TextView) findViewById(R.id.vethome_status);
		mCallList = new ArrayList<Map<String, String>>();

		// Create a simple adapter to fill the ListView.
		mCallingListView.setAdapter(new SimpleAdapter(this, 
			mCallList,
			android.R.layout.simple_list_item_2, 
			new String[] { "name", "when"}, 
			new int[] { android.R.id.text1, android.R.id.text2 }));
		mCallingListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// At the moment I handle one user at a time.
				if(!mUserRowClicked) {
					mUserRowClicked = true;
					try {
						// Call the server and obtain OpenTok Data.
						JSONObject selectedUser = mWaitingCallList.getJSONObject(position);
						// Sends the waiting user's useID, this vet's useVETID and the entry's
						// queSPEID; if any key is absent, the JSONException skips the request.
						WebService.getOpenTokDataForVet(selectedUser.getInt("useID"), 
								mApplication.mUserDbRow.getInt("useVETID"), 
								selectedUser.getInt("queSPEID"),
								new HttpRequestListener() {
							@Override
							public void onHttpResponse(String responseString) {
								// Any reply ends the request, so the next row click is handled.
								mUserRowClicked = false;
								if(responseString == null)
									showConnectionErrorAlert();
								else {
									try {
										JSONObject jsonObject = new JSONObject(responseString);
										showAlertWithMessage(jsonObject.getString("message"));
			
										if(jsonObject.getBoolean("success")) {
											JSONObject data = jsonObject.getJSONObject("data");
											
											// Stop playing the looping audio.
											try {
												 // stop() leaves the player in the Stopped state;
												 // prepare() returns it to Prepared so a later
												 // start() can play again.
												 mMediaPlayer.stop();
												 mMediaPlayer.prepare();
											} catch (IOException e) {
												e.printStackTrace();
											}
			
											// Turn off automatically.
											mOnlineSwitch.setChecked(false);
											// BUSY is what onSaveInstanceState stores if the
											// screen is recreated during the call, and it restores
											// the switch as on.
											mVetStatus = VET_STATUS_BUSY;
			
											// Start call.
											startActivityForResult(new Intent(VetHomeActivity.this, CallActivity.class)
												.putExtra("com.melrivel.android.vetonline24.opentok_api_key", data.getString("api_key"))
												.putExtra("com.melrivel.android.vetonline24.opentok_session_id", data.getString("session_id"))
												.putExtra("com.melrivel.android.vetonline24.opentok_token", data.getString("token"))
												.putExtra("com.melrivel.android.vetonline24.call_id", data.getInt("call_id"))
												.putExtra("com.melrivel.android.vetonline24.max_call_duration", data.getInt("max_duration"))
												.putExtra("com.melrivel.android.vetonline24.call_alert_duration", data.getInt("alert_duration"))
												.putExtra("com.melrivel.android.vetonline24.params_promo_code", data.getJSONObject("params").toString()), 
													REQUEST_CODE_CALL);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										showConnectionErrorAlert();
									}
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		mApplication = (VolApplication) getApplication();
		// Medium date with short time for the "when" column.
		mDateFormatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT);
		
		// One looping player is created here and released in onDestroy.
		mMediaPlayer = MediaPlayer.create(this, R.raw.vintage);
		mMediaPlayer.setLooping(true);

		try {
			mVetNameView.setText(String.format("%s %s", 
					mApplication.mUserDbRow.getString("useFNAME"),
					mApplication.mUserDbRow.getString("useLNAME")));
			
			/* The switch is probably in the onSaveInstanceState Bundle. */
			if(savedInstanceState != null) {
				// Any saved status above offline, BUSY included, turns the switch on.
				mVetStatus = savedInstanceState.getInt("switch_state");
				mOnlineSwitch.setChecked(mVetStatus > VET_STATUS_OFFLINE);
			}
			else {
				mVetStatus = mOnlineSwitch.isChecked() ? VET_STATUS_ONLINE : VET_STATUS_OFFLINE;
			}
			
			// The initial report has no listener, so no reply is handled and polling does not
			// start here; the loop begins with the first switchMoved call.
			WebService.setVetOnlineStatus(mApplication.mUserDbRow.getInt("useID"), mVetStatus, null);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("switch_state", mVetStatus);
	}
	
	@Override
	protected void onPause() {
		// The vet goes offline only when the screen is really closing; a pause for CallActivity or
		// a rotation keeps the status.
		if(isFinishing()) {
			try {
				mOnlineSwitch.setChecked(false);
				mVetStatus = VET_STATUS_OFFLINE;
				WebService.setVetOnlineStatus(mApplication.mUserDbRow.getInt("useID"), VET_STATUS_OFFLINE, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// After release the player must not be touched, which is one reason status replies check
		// isDestroyed first.
		mMediaPlayer.release();
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// Update vet image.
		try {
			String vetImgUrl = mApplication.mUserDbRow.getString("vetimgurl");
			// A cache hit shows the photo at once; otherwise it loads asynchronously and is set in
			// the listener.
			Bitmap bitmap = mApplication.mImageCache.imageForUrl(vetImgUrl);
			
			if(bitmap != null)
				mVetImgView.setImageBitmap(bitmap);
			else {
				mApplication.mImageCache.loadImageForUrl(vetImgUrl, new ImageLoaderListener() {
					@Override
					public void onImageLoaded(Bitmap bitmap) {
						mVetImgView.setImageBitmap(bitmap);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void switchMoved(View v) {
		// The switch maps to ONLINE or OFFLINE, and reporting it also starts the polling loop once
		// a successful reply arrives.
		mVetStatus = mOnlineSwitch.isChecked() ? VET_STATUS_ONLINE : VET_STATUS_OFFLINE;
		setVetOnlineStatus();
	}

	// This method sets the vet status: either this method is called when the 
	// switch has been flipped, (from the other send status to OFFLINE or ONLINE) 
	// or when 5 seconds have passed. This to refresh the call list.
	public void setVetOnlineStatus() {
		try {
			WebService.setVetOnlineStatus(mApplication.mUserDbRow.getInt("useID"),
				mVetStatus, 
				new HttpRequestListener() {
					@Override
					public void onHttpResponse(String responseString) {
						// A reply after the screen is gone neither updates it nor polls again.
						if(isDestroyed())
							return;
						if(responseString == null)
							showConnectionErrorAlert();
						else {
							try {
								JSONObject jsonObject = new JSONObject(responseString);
								showAlertWithMessage(jsonObject.getString("message"));
		
								// Only a successful reply schedules the next poll; a null reply,
								// parse error or success=false stops polling until the switch is
								// moved again.
								if(jsonObject.getBoolean("success")) {

									/**
									 * Update waiting call list.
									 */
									// Update waiting list.
									mWaitingCallList = jsonObject.getJSONArray("data");

									// Change the status text view appearance.
									if(mOnlineSwitch.isChecked()) {
										// Text and colours follow the switch, not mVetStatus, so
										// BUSY shows as offline.
										mOnlineStatusView.setText(R.string.online);
										mOnlineStatusView.setBackgroundColor(Color.GREEN);
										mOnlineStatusView.setTextColor(Color.WHITE);
									}
									else {
										mOnlineStatusView.setText(R.string.offline);
										mOnlineStatusView.setBackgroundColor(Color.TRANSPARENT);
										mOnlineStatusView.setTextColor(Color.BLACK);
									}
									
									// Erase previous data from the List.
									mCallList.clear();
									
									// Show the list.
									for(int i=0; i<mWaitingCallList.length(); i++) {
										JSONObject callInfo = mWaitingCallList.getJSONObject(i);
										Map<String, String> map = new HashMap<String, String>();

										map.put("name", String.format("%s %s", 
												callInfo.getString("useFNAME"), 
												callInfo.getString("useLNAME")));
										// call_timestamp is in seconds and Date takes
										// milliseconds, so 1,700,000,000 becomes
										// 1,700,000,000,000.
										map.put("when", mDateFormatter.format(new Date(callInfo.getLong("call_timestamp") * 1000)));

										mCallList.add(map);
									}

									((SimpleAdapter) mCallingListView.getAdapter()).notifyDataSetChanged();

									/**
									 * Update audio.
									 */
									// Start playing the looping audio depending on the list being empty.
									try {
										// The sound plays while at least one user waits; stop plus
										// prepare leaves the player ready to start on the next
										// non-empty list.
										if(mWaitingCallList.length() > 0)
											mMediaPlayer.start();
										else {
											mMediaPlayer.stop();
											mMediaPlayer.prepare();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									
									// Poll the server again after 5 seconds.
									Timer t =  new Timer();
							    	// Each poll creates a one-shot Timer whose task runs on the
							    	// timer's own thread after ONLINE_POLLING_INTERVAL.
							    	t.schedule(new TimerTask() {
										public void run() {
											// Cancelling ends this Timer's thread once its single
											// task runs; the next report makes a new Timer.
											t.cancel();
											setVetOnlineStatus();
										}
									}, ONLINE_POLLING_INTERVAL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showConnectionErrorAlert();
							}
						}
					}
				});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The vet is back from a call, set him online again.
		mOnlineSwitch.setChecked(true);
		// Runs for any request code and result; the status is set ONLINE locally and the next
		// scheduled report sends it.
		mVetStatus = VET_STATUS_ONLINE;
		super.onActivityResult(requestCode, resultCode, data);
	}
}
