/*
 * Shows the documents of one call, identified by the call_code intent extra. For a positive id it
 * binds a two-line list to mDocList and requests the document list from the server. On success it
 * refills mDocList from the response's data array and keeps that array in mDataArray. A tap at
 * position i therefore opens the link of the i-th array entry in an external viewer. With a
 * missing or non-positive id the list stays empty and nothing is requested.
 */
package com.melrivel.android.vetonline24;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallDocsActivity extends VolBaseActivity {

    // Intent data
    public final static String INTENT_EXTRA_CALL_CODE = "com.melrivel.android.vetonline24.call_code";


    // View inflation
    private ListView mDocListView;
    private ProgressBar mLoadingIndicator;


    // Accessory member variables
    private DateFormat mDateFormatter;
    private JSONArray mDataArray;
    private List<Map<String, String>> mDocList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_docs);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mDocListView = (ListView)findViewById(R.id.calldocs_list);
        mLoadingIndicator = (ProgressBar)findViewById(R.id.calldocs_loading);

        // Medium-style date with a short-style time.
        mDateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        // Defaults to 0 when the extra is absent, which the check below treats as no call.
        int callId = getIntent().getIntExtra(INTENT_EXTRA_CALL_CODE, 0);

        if ( callId > 0 ) {

            // Build list view

            mDocList = new ArrayList<Map<String, String>>();
            // Binds the "when" and "from" keys to the two text lines; setViewText turns their raw
            // strings into display text.
            final SimpleAdapter sa = new SimpleAdapter(this, mDocList, android.R.layout.simple_list_item_2, new String[]{"when", "from"}, new int[]{android.R.id.text1, android.R.id.text2}) {
                @Override
                public void setViewText(TextView v, String text) {
                    switch (v.getId()) {
                        case android.R.id.text1:
                            // The server gives seconds since the epoch; multiplying by 1000 gives
                            // the milliseconds Date expects.
                            v.setText(mDateFormatter.format(new Date(Long.parseLong(text) * 1000)));
                            break;
                        case android.R.id.text2:
                            // Sender code "1" shows the user label, "2" the vet label, and any
                            // other value an empty line.
                            if ("1".equals(text)) {
                                v.setText(R.string.user);
                            } else if ("2".equals(text)) {
                                v.setText(R.string.vet);
                            } else {
                                v.setText("");
                            }
                            break;
                    }
                }
            };
            mDocListView.setAdapter(sa);
            mDocListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        // Positions line up with mDataArray because mDocList is built from it in
                        // the same order; any failure, such as a missing link or no matching
                        // viewer, is logged and ignored.
                        JSONObject item = mDataArray.getJSONObject(position);
                        String docLink = item.getString("docLINK");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(docLink)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Load data from server

            mLoadingIndicator.setVisibility(View.VISIBLE);

            WebService.getDocListForCall(callId, mApplication.mPersistentUserData.mLoggedInAsUser, new HttpRequest.HttpRequestListener() {
                @Override
                public void onHttpResponse(String responseString) {

                    // Hidden on every response, including errors.
                    mLoadingIndicator.setVisibility(View.GONE);

                    // A null response is treated as a connection failure.
                    if (responseString == null) {
                        showConnectionErrorAlert();
                    } else {
                        try {

                            JSONObject responseObject = new JSONObject(responseString);

                            // The server's message is shown on success and on failure alike.
                            showAlertWithMessage(responseObject.getString("message"));

                            if (responseObject.getBoolean("success")) {

                                mDataArray = responseObject.getJSONArray("data");
                                // Cleared before refilling so a repeated response does not
                                // duplicate rows.
                                mDocList.clear();

                                for (int i=0; i<mDataArray.length(); i++) {
                                    JSONObject thisItem = mDataArray.getJSONObject(i);
                                    Map<String, String> datum = new HashMap<String, String>();
                                    datum.put("when", thisItem.getString("unixtime"));
                                    datum.put("from", thisItem.getString("docSENDER"));
                                    mDocList.add(datum);
                                }

                                // The adapter holds mDocList itself, so it only needs telling that
                                // the contents changed.
                                sa.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // Malformed or incomplete JSON is reported with the same alert as a
                            // connection failure.
                            e.printStackTrace();
                            showConnectionErrorAlert();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up button in the action bar closes this screen
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
