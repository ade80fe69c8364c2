/*
 * Shows the vets for one specialization in an expandable list, split into an online group and an
 * offline group, and starts a video call with an online vet. onCreate builds an adapter over
 * mGroupData and mChildData, reads the specialization id and first-level flag from the launching
 * intent, then loadVetList asks the web service for the vets. Its reply refills both lists and the
 * JSON arrays the rows read from, and the groups are expanded shortly afterwards. Tapping an
 * online vet goes through callVeterinary, which checks the promo-code limits carried in the intent
 * before requesting call session data and opening CallActivity.
 */
package com.melrivel.android.vetonline24;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends VolBaseActivity, so each resume also runs the app-authorization check, and the alert
 * helpers used below come from there.
 */
public class VetListActivity extends VolBaseActivity {

    /**
     * Boolean extra passed on to the vet-list request; it defaults to true when the intent lacks
     * it.
     */
    public static final String INTENT_EXTRA_FIRST_LEVEL = VolApplication.PACKAGE_NAME + ".first_level";
    /**
     * Int extra naming the specialization whose vets are listed; it defaults to 0 when absent. It
     * is also compared with the promo code's specialization and passed to the call request.
     */
    public static final String INTENT_EXTRA_SPEC_ID = VolApplication.PACKAGE_NAME + ".spec_id";
    /**
     * Hides the base class's field of the same name. It is assigned in onCreate before loadVetList
     * runs, and the row views and callVeterinary read it.
     */
    private VolApplication mApplication;
    /**
     * Kept so later code can read the promo-code JSON extra again when a vet is called or the
     * specialization picker is opened.
     */
    private Intent mCallingIntent;
    private ExpandableListView mVetListView;
    private ProgressBar mLoadingIndicator;
    private TextView mChooseSpecView;
    private SimpleExpandableListAdapter mListAdapter;
    private boolean mIsFirstLevel;
    private int mSpecializationId;
    private boolean mChooseSpec = false;
    /**
     * True only when the last successful reply held at least one online vet; it decides whether
     * group 0 is the online section.
     */
    private boolean mHasOnlineVetSection = false;
    private boolean mHasOfflineVetSection = false;
    /**
     * Group rows for the adapter, one map per section keyed by text1. Index i here must pair with
     * index i in mChildData, because the adapter takes group i's children from mChildData at that
     * index.
     */
    private List<Map<String, String>> mGroupData;
    /**
     * Holds one child list per group. The adapter counts a group's rows from these lists, while
     * getChildView reads the shown values from the JSON arrays at the same child index.
     */
    private List<List<Map<String, String>>> mChildData;
    /**
     * Vet arrays from the last successful reply, null until then; row views and taps index into
     * them by child position.
     */
    private JSONArray mOnlineVetList = null;
    private JSONArray mOfflineVetList = null;
    /**
     * Blocks a second call request while one is pending. It is cleared when the promo code rejects
     * the vet and when the service's reply arrives.
     */
    private boolean mVetRowClicked = false;

    /**
     * Wires up the views and the adapter first, then reads the intent and starts the first load,
     * so the list stays empty until the reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vet_list);
        mChooseSpecView = (TextView) findViewById(R.id.vetlist_spec);
        mVetListView = (ExpandableListView) findViewById(R.id.vetlist_list);
        mLoadingIndicator = (ProgressBar) findViewById(R.id.vetlist_loading);
        mGroupData = new ArrayList<Map<String, String>>();
        mChildData = new ArrayList<List<Map<String, String>>>();
        // The from/to arrays bind the map keys to row views, but getChildView below is overridden
        // without calling super and fills child rows itself, so only the group rows use the simple
        // key-to-view mapping.
        mListAdapter = new SimpleExpandableListAdapter(this,
                mGroupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] {
                        "text1"
                },
                new int[] {
                        android.R.id.text1
                },
                mChildData,
                R.layout.listitem_vet,
                new String[] {
                        "imgurl", "name", "regnum", "onlinestat", "lang"
                },
                new int[] {
                        R.id.listitem_vet_img, R.id.listitem_vet_name, R.id.listitem_vet_regnum, R.id.listitem_vet_onlinestat, R.id.listitem_vet_lang
                }
        ) {
            @Override
            public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                JSONObject vetInfo = null;
                // Recycled rows come back as convertView and keep the old text and visibility,
                // which is why each branch below sets or hides every view.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.listitem_vet, null);
                }
                final ImageView ivVet = (ImageView) convertView.findViewById(R.id.listitem_vet_img);
                TextView tvName = (TextView) convertView.findViewById(R.id.listitem_vet_name);
                TextView tvRegnum = (TextView) convertView.findViewById(R.id.listitem_vet_regnum);
                TextView tvOnlineStat = (TextView) convertView.findViewById(R.id.listitem_vet_onlinestat);
                TextView tvLanguages = (TextView) convertView.findViewById(R.id.listitem_vet_lang);
                try {
                    // Group 0 holds the online vets if there are any, otherwise the offline ones
                    switch (groupPosition) {
                        case 0:
                            if (mHasOnlineVetSection) {
                                vetInfo = mOnlineVetList.getJSONObject(childPosition);
                            } else {
                                vetInfo = mOfflineVetList.getJSONObject(childPosition);
                            }
                            break;
                        // Group 1 exists only when both sections are present, because the online
                        // group is added first, so here it is the offline one.
                        case 1:
                            vetInfo = mOfflineVetList.getJSONObject(childPosition);
                            break;
                    }
                    if (vetInfo != null) {
                        final String imgurl = vetInfo.getString("imgurl");
                        // On a cache hit the image is set at once. Otherwise the row shows no
                        // image until the load finishes, and the listener sets it on this row's
                        // ImageView, if the row still shows this vet, and redraws the list.
                        ivVet.setTag(imgurl);
                        Bitmap bmp = mApplication.mImageCache.imageForUrl(imgurl);
                        if (bmp != null) {
                            ivVet.setImageBitmap(bmp);
                        } else {
                            ivVet.setImageDrawable(null);
                            mApplication.mImageCache.loadImageForUrl(imgurl, new ImageCache.ImageLoaderListener() {
                                @Override
                                public void onImageLoaded(Bitmap bitmap) {
                                    if (imgurl.equals(ivVet.getTag())) {
                                        ivVet.setImageBitmap(bitmap);
                                    }
                                    mListAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        tvName.setText(vetInfo.getString("vetFULLNAME"));
                        tvRegnum.setText(vetInfo.getString("vetREGISTERNUM"));
                        String languages = vetInfo.getString("vetLANGUAGES");
                        // An empty language string hides the line rather than showing the format
                        // text with nothing in it.
                        if (languages != null && languages.length() > 0) {
                            tvLanguages.setVisibility(View.VISIBLE);
                            tvLanguages.setText(String.format(getString(R.string.vet_languages), languages));
                        } else {
                            tvLanguages.setVisibility(View.GONE);
                        }
                        String vetDISPTXT = vetInfo.getString("vetDISPTXT");
                        // The call marker shows only for vets in the online group whose onvSTATUS
                        // is 1. INVISIBLE rather than GONE keeps the row layout the same for every
                        // other vet.
                        if (groupPosition == 0 && mHasOnlineVetSection && vetInfo.getInt("onvSTATUS") == 1) {
                            convertView.findViewById(R.id.listitem_vet_call).setVisibility(View.VISIBLE);
                        } else {
                            convertView.findViewById(R.id.listitem_vet_call).setVisibility(View.INVISIBLE);
                        }
                        if (vetDISPTXT != null && vetDISPTXT.length() > 0) {
                            tvOnlineStat.setVisibility(View.VISIBLE);
                            tvOnlineStat.setText(vetDISPTXT);
                        } else {
                            tvOnlineStat.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        };
        mVetListView.setAdapter(mListAdapter);
        // Only taps in the online group lead to a call; offline rows, and every row when group 0
        // is the offline section, do nothing. Returning true marks each child tap as handled.
        mVetListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (groupPosition == 0 && mHasOnlineVetSection) {
                    try {
                        callVeterinary(mOnlineVetList.getJSONObject(childPosition));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mApplication = (VolApplication) getApplication();

        mCallingIntent = getIntent();
        mIsFirstLevel = mCallingIntent.getBooleanExtra(INTENT_EXTRA_FIRST_LEVEL, true);
        mSpecializationId = mCallingIntent.getIntExtra(INTENT_EXTRA_SPEC_ID, 0);

        // The first load starts here; the refresh menu item repeats it.
        loadVetList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity and refresh reloads the list. Both still pass the item on to
        // the base implementation.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_refresh:
                loadVetList();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner and requests the vets for the current specialization and level. A
     * successful reply replaces all group and child data. A null reply or unparseable JSON shows
     * the connection alert, and a reply with success false leaves the current list as it is.
     */
    private void loadVetList() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        WebService.getVetsForSpecialization(mSpecializationId, mIsFirstLevel, new HttpRequest.HttpRequestListener() {
            @Override
            public void onHttpResponse(String responseString) {
                // Hidden first, so the spinner goes away on every outcome, errors included.
                mLoadingIndicator.setVisibility(View.GONE);
                if (responseString == null) {
                    showConnectionErrorAlert();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // Any non-empty server message is shown whether or not the request
                        // succeeded; showAlertWithMessage skips empty ones.
                        showAlertWithMessage(jsonObject.getString("message"));
                        if (jsonObject.getBoolean("success")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // Both lists are cleared before being rebuilt, so a refresh never
                            // appends to the previous sections.
                            mGroupData.clear();
                            mChildData.clear();
                            mChooseSpec = data.getInt("choose_specs") == 1;
                            mChooseSpecView.setVisibility(mChooseSpec ? View.VISIBLE : View.GONE);
                            mOnlineVetList = data.getJSONArray("online_vets");
                            // Example: an empty online_vets array gives false here, so no online
                            // group is added and the offline vets become group 0.
                            mHasOnlineVetSection = mOnlineVetList != null && mOnlineVetList.length() > 0;
                            if (mHasOnlineVetSection) {
                                addGroup(getString(R.string.online_vets));
                                addOnlineVets();
                            }
                            // With org.json a missing or non-array key throws here, which lands in
                            // the catch and shows the connection alert.
                            mOfflineVetList = data.getJSONArray("offline_vets");
                            mHasOfflineVetSection = mOfflineVetList != null && mOfflineVetList.length() > 0;
                            if (mHasOfflineVetSection) {
                                addGroup(getString(R.string.offline_vets));
                                addOfflineVets();
                            }
                            // Makes the list read the group and child counts again from the
                            // rebuilt lists.
                            mListAdapter.notifyDataSetChanged();
                            // Expand all groups shortly after the list has been refreshed
                            Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer runs a single task, so cancelling it from inside
                                    // ends its thread once the task returns.
                                    t.cancel();
                                    // expandGroup touches views, so it is posted to the UI thread
                                    // rather than run on the timer's thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < mGroupData.size(); i++) {
                                                mVetListView.expandGroup(i);
                                            }
                                        }
                                    });
                                }
                            }, 500);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showConnectionErrorAlert();
                    }
                }
            }
        });
    }

    /**
     * Adds one group row. Each caller follows it with the matching add*Vets call, so group i and
     * child list i stay paired.
     */
    private void addGroup(String title) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("text1", title);
        mGroupData.add(map);
    }

    /**
     * Builds the online group's child list, one map per vet, and appends it to mChildData. An
     * entry that fails to parse is skipped, so this list can be shorter than the JSON array.
     */
    private void addOnlineVets() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i < mOnlineVetList.length(); i++) {
            try {
                JSONObject vetInfo = mOnlineVetList.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                map.put("imgurl", Uri.parse(vetInfo.getString("imgurl")).toString());
                map.put("name", vetInfo.getString("vetFULLNAME"));
                map.put("regnum", vetInfo.getString("vetREGISTERNUM"));
                map.put("onlinestat", vetInfo.getString("vetDISPTXT"));
                map.put("lang", vetInfo.getString("vetLANGUAGES"));
                list.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mChildData.add(list);
    }

    /**
     * Works like addOnlineVets but over mOfflineVetList; the list lands at whichever group index
     * addGroup just created, 0 or 1.
     */
    private void addOfflineVets() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i < mOfflineVetList.length(); i++) {
            try {
                JSONObject vetInfo = mOfflineVetList.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                map.put("imgurl", Uri.parse(vetInfo.getString("imgurl")).toString());
                map.put("name", vetInfo.getString("vetFULLNAME"));
                map.put("regnum", vetInfo.getString("vetREGISTERNUM"));
                map.put("onlinestat", vetInfo.getString("vetDISPTXT"));
                map.put("lang", vetInfo.getString("vetLANGUAGES"));
                list.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mChildData.add(list);
    }

    /**
     * Opens the specialization picker with the current specialization as parent id and forwards
     * the promo-code extra unchanged.
     */
    public void chooseSpecClicked(View v) {
        startActivity(new Intent(this, SpecializationsActivity.class)
                .putExtra("com.melrivel.android.vetonline24.parent_id", mSpecializationId)
                .putExtra("com.melrivel.android.vetonline24.params_promo_code",
                        mCallingIntent.getStringExtra("com.melrivel.android.vetonline24.params_promo_code")));
    }

    /**
     * Requests call session data for the chosen vet and opens CallActivity once it arrives.
     * Nothing happens unless the vet's onvSTATUS is 1 and no request is pending. The promo code
     * comes from the calling intent's JSON extra, which must hold spe, vet, code, time and
     * credits. The user id comes from the application's user row.
     */
    public void callVeterinary(JSONObject selectedVet) {
        try {
            if (selectedVet.getInt("onvSTATUS") == 1 && !mVetRowClicked) {
                mVetRowClicked = true;
                JSONObject paramsFromPromoCode = new JSONObject(mCallingIntent.getStringExtra("com.melrivel.android.vetonline24.params_promo_code"));
                boolean canCall;
                int promoSpe = paramsFromPromoCode.getInt("spe");
                int promoVet = paramsFromPromoCode.getInt("vet");
                // A promo code may be restricted to a specialization and/or a vet; 0 means no restriction
                if (promoSpe == 0) {
                    // The promoVet != 0 test always holds once promoVet == 0 is false, so this
                    // reduces to promoVet being 0 or equal to the vet's vetID.
                    canCall = promoVet == 0 || (promoVet != 0 && promoVet == selectedVet.getInt("vetID"));
                } else {
                    if (promoSpe == mSpecializationId) {
                        canCall = promoVet == 0 || (promoVet != 0 && promoVet == selectedVet.getInt("vetID"));
                    } else {
                        canCall = false;
                    }
                }
                // A rejected vet clears the pending flag at once, so the user can pick another
                // vet.
                if (!canCall) {
                    showAlertWithMessage(getString(R.string.vet_not_with_promo_code));
                    mVetRowClicked = false;
                } else {
                    // Passes the promo code's code, time and credits along with the user, vet and
                    // specialization ids.
                    WebService.getOpenTokDataForUser(mApplication.mUserDbRow.getInt("useID"), selectedVet.getInt("vetID"), mSpecializationId, paramsFromPromoCode.getString("code"), paramsFromPromoCode.getInt("time"), paramsFromPromoCode.getInt("credits"), new HttpRequest.HttpRequestListener() {
                        @Override
                        public void onHttpResponse(String responseString) {
                            // Any reply, failed ones too, ends the pending request, so another vet
                            // can be called afterwards.
                            mVetRowClicked = false;
                            if (responseString == null) {
                                showConnectionErrorAlert();
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    showAlertWithMessage(jsonObject.getString("message"));
                                    if (jsonObject.getBoolean("success")) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        // The call screen gets the session credentials and call id
                                        // from the reply, its maximum duration from the promo
                                        // code's time, and the promo-code JSON again.
                                        startActivity(new Intent(VetListActivity.this, CallActivity.class)
                                                .putExtra("com.melrivel.android.vetonline24.opentok_api_key", data.getString("api_key"))
                                                .putExtra("com.melrivel.android.vetonline24.opentok_session_id", data.getString("session_id"))
                                                .putExtra("com.melrivel.android.vetonline24.opentok_token", data.getString("token"))
                                                .putExtra("com.melrivel.android.vetonline24.call_id", data.getInt("call_id"))
                                                .putExtra("com.melrivel.android.vetonline24.max_call_duration", paramsFromPromoCode.getInt("time"))
                                                .putExtra("com.melrivel.android.vetonline24.call_alert_duration", data.getInt("alert_duration"))
                                                .putExtra("com.melrivel.android.vetonline24.params_promo_code", mCallingIntent.getStringExtra("com.melrivel.android.vetonline24.params_promo_code"))
                                        );
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
