/*
 * Lets a party in a call pick an image from any content provider, re-encode it and upload it for
 * the call, or open the list of the call's documents. The call id comes in with the starting
 * intent and is used for both the upload and the document list. The server's message for the
 * upload is shown as an alert. A missing or unparsable reply shows the connection error alert
 * instead.
 */
package com.melrivel.android.vetonline24;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Documents during a call: sending a picture to the other side and listing the call's documents.
 */
public class DocsDuringCallActivity extends VolBaseActivity {

    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int JPEG_QUALITY = 80;

    /**
     * The call id from the intent, or 0 when the starter put none.
     */
    private int mCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs_during_call);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mCallId = getIntent().getIntExtra(CallActivity.INTENT_EXTRA_CALL_ID, 0);
    }

    public void sendPictureButtonClicked(View v) {
        // Any app that offers image content can answer. Its result comes back to onActivityResult
        // under REQUEST_CODE_PICK_IMAGE.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_PICK_IMAGE);
    }

    public void documentsButtonClicked(View v) {
        // The same call id is passed on under the docs screen's own extra key.
        startActivity(new Intent(this, CallDocsActivity.class)
                .putExtra(CallDocsActivity.INTENT_EXTRA_CALL_CODE, mCallId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or one without a content URI, does nothing.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String imageData;
            try {
                Uri uri = data.getData();
                // If the stream can't be decoded, decodeStream gives null. The compress call below
                // then throws, and the catch handles it like any unreadable picture.
                Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
                // Whatever the source format, the picture goes out as JPEG at quality 80. It is
                // Base64-encoded with NO_WRAP, so the string carries no line breaks.
                imageData = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                // An unreadable picture is only logged
                e.printStackTrace();
                return;
            }

            // The last argument tells the service whether the sender is the user side (true) or
            // the vet side (false) of the call.
            WebService.uploadImage(imageData, mCallId, mApplication.mPersistentUserData.mLoggedInAsUser, new HttpRequest.HttpRequestListener() {
                @Override
                public void onHttpResponse(String responseString) {
                    if (responseString == null) {
                        showConnectionErrorAlert();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            showAlertWithMessage(jsonObject.getString("message"));
                        } catch (JSONException e) {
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
                // Up finishes this screen and returns to whichever screen started it.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
