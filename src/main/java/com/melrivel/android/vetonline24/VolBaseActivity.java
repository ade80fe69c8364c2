/*
 * Serves as the base for the app's activities. On every resume it asks the web service whether the
 * stored user may use the app, and the numeric code in the reply decides whether to do nothing,
 * show the message, or close the activity. It also offers alert, confirm and list dialogs built on
 * one AlertDialog helper, and a user-row reload that stores its result in the application object.
 * A last helper turns a credit count into display text.
 */
package com.melrivel.android.vetonline24;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class VolBaseActivity extends Activity {

    /**
     * Set in onCreate; a subclass that declares its own field of this name hides this one.
     */
    protected VolApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (VolApplication)getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so coming back from another activity repeats the check.
        WebService.checkAppAuthorization(mApplication.mPersistentUserData.mUserId, new HttpRequest.HttpRequestListener() {
            @Override
            public void onHttpResponse(String responseString) {
                if (responseString == null) {
                    showConnectionErrorAlert();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // 0: ok, 1: show message, 2: show message and close, anything else: close
                        switch (jsonObject.getInt("data")) {
                            case 0:
                                break;
                            case 1:
                                showAlertWithMessage(jsonObject.getString("message"));
                                break;
                            // With code 2 the activity closes only when the user presses OK on the
                            // dialog.
                            case 2:
                                showAlert(jsonObject.getString("message"), getString(android.R.string.ok), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                break;
                            // Any other code, for example 3, closes the activity at once without a
                            // message.
                            default:
                                finish();
                                break;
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
     * A null label leaves out that button. Both buttons share one listener, which tells them apart
     * by the which argument. With a null listener a button press just dismisses the dialog.
     */
    protected void showAlert(String message, String positiveButtonLabel, String negativeButtonLabel, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveButtonLabel != null) {
            builder.setPositiveButton(positiveButtonLabel, listener);
        }
        if (negativeButtonLabel != null) {
            builder.setNegativeButton(negativeButtonLabel, listener);
        }
        builder.show();
    }

    protected void showConnectionErrorAlert() {
        showAlert(getString(R.string.connection_error), getString(android.R.string.ok), null, null);
    }

    /**
     * A null or empty message shows nothing, so callers can pass server messages without checking
     * them first.
     */
    protected void showAlertWithMessage(String message) {
        if (message != null && message.length() > 0) {
            showAlert(message, getString(android.R.string.ok), null, null);
        }
    }

    /**
     * Yes/no dialog; the listener gets the choice through which, and an empty message shows no
     * dialog.
     */
    protected void showConfirmWithMessage(String message, DialogInterface.OnClickListener listener) {
        if (message != null && message.length() > 0) {
            showAlert(message, getString(android.R.string.yes), getString(android.R.string.no), listener);
        }
    }

    /**
     * The items and the cancel button share one listener. An item tap passes the item's index as
     * which, while cancel passes DialogInterface.BUTTON_NEGATIVE.
     */
    protected void showSelect(String title, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setItems(items, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.show();
    }

    protected void showLoginModeSelect(DialogInterface.OnClickListener listener) {
        showSelect(getString(R.string.login_mode_title), getResources().getStringArray(R.array.login_mode_items), listener);
    }

    /**
     * Fetches the stored user's row. The listener is called only when the reply parses and success
     * is true, and it receives the raw reply string. Null replies, parse errors and failures are
     * dropped without calling it.
     */
    protected void reloadUserData(final HttpRequest.HttpRequestListener listener) {
        WebService.getUser(String.valueOf(mApplication.mPersistentUserData.mUserId), new HttpRequest.HttpRequestListener() {
            @Override
            public void onHttpResponse(String responseString) {
                if (responseString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        if (jsonObject.getBoolean("success")) {
                            // Other screens read this row, for example VetListActivity takes useID
                            // from it when starting a call.
                            mApplication.mUserDbRow = jsonObject.getJSONObject("data");
                            listener.onHttpResponse(responseString);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Example: 0 and 1 use their own strings, while 5 fills the plural format with 5. Negative
     * counts also fall to the plural format.
     */
    protected String stringFromCreditsNumber(int numOfCredits) {
        String s = "";
        switch (numOfCredits) {
            case 0:
                s = getString(R.string.you_have_no_credits);
                break;
            case 1:
                s = getString(R.string.you_have_one_credit);
                break;
            default:
                s = String.format(getString(R.string.you_have_more_credits), numOfCredits);
                break;
        }
        return s;
    }
}
