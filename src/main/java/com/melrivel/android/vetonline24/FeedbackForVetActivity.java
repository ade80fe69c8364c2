/*
 * Sends the vet's comment for a finished call and closes the screen only when the reply's success
 * flag is true. The server's message is shown for every parsed reply. A null or unparsable reply
 * shows the connection error alert.
 */
package com.melrivel.android.vetonline24;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vet's comment after a call.
 */
public class FeedbackForVetActivity extends VolBaseActivity {

    private EditText mCommentField;
    private int mCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_for_vet);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mCommentField = (EditText) findViewById(R.id.vetfeedback_comment);

        // The call id is read under CallDocsActivity's call code extra, not CallActivity's call id
        // extra, so a starter must put it under this key. Without it the id is 0.
        mCallId = getIntent().getIntExtra(CallDocsActivity.INTENT_EXTRA_CALL_CODE, 0);
    }

    public void sendButtonClicked(View v) {
        WebService.leaveVetFeedbackForCall(mCallId, mCommentField.getText().toString(), new HttpRequest.HttpRequestListener() {
            @Override
            public void onHttpResponse(String responseString) {
                if (responseString == null) {
                    showConnectionErrorAlert();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // The message appears whether or not the send succeeded. Only success
                        // closes the screen, so a failed send keeps the typed comment.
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
