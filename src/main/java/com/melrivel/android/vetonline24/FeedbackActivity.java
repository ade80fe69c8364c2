/*
 * Sends the caller's star rating and comment for a finished call, and closes the screen once the
 * service reports success. The call id arrives under CallActivity's call id extra. Each parsed
 * reply's message is shown. A null or unparsable reply shows the connection error alert instead.
 */
package com.melrivel.android.vetonline24;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's rating and comment after a call.
 */
public class FeedbackActivity extends VolBaseActivity {

    private RatingBar mRatingBar;
    private EditText mCommentField;
    private int mCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mRatingBar = (RatingBar) findViewById(R.id.feedback_rating);
        mCommentField = (EditText) findViewById(R.id.feedback_comment);

        // 0 when the intent carries no call id.
        mCallId = getIntent().getIntExtra(CallActivity.INTENT_EXTRA_CALL_ID, 0);
    }

    public void sendButtonClicked(View v) {
        // The rating is cast to int, so a half star is dropped: 3.5 is sent as 3.
        WebService.leaveFeedbackForCall(mCallId, (int) mRatingBar.getRating(), mCommentField.getText().toString(), new HttpRequest.HttpRequestListener() {
            @Override
            public void onHttpResponse(String responseString) {
                if (responseString == null) {
                    showConnectionErrorAlert();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // The message is shown before the success check, so a failure shows the
                        // server's reason and the screen stays open for another try.
                        showAlertWithMessage(jsonObject.getString("message"));

                        if (jsonObject.getBoolean("success")) {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showConnectionErrorAlert();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
