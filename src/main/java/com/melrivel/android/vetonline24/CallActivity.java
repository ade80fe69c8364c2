/*
 * Runs a video call through the OpenTok SDK using the key, session id and token from the launching
 * intent. onCreate connects the session, onConnected publishes the local camera into a small
 * bottom-left view, and the first remote stream is subscribed. When its first video frame arrives,
 * the remote view fills the container, the mic and docs buttons are enabled, a one-second
 * countdown starts and the server is told the call started. Hangup, a dropped remote stream or,
 * for logged-in users, the countdown reaching zero disconnects the session. onDisconnected then
 * reports the end, settles promo-code credits when needed, and closePanel finishes the screen.
 */
package com.melrivel.android.vetonline24;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends VolBaseActivity implements Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener, SubscriberKit.VideoListener {

    // View inflation
    private FrameLayout mContainerView;
    private ProgressBar mWaitingIndicator;
    private TextView mCallTimerView;
    private Button mHangupButton;
    private ImageButton mCameraButton;
    /**
     * Toggles whether local audio is published, not remote playback.
     */
    private ImageButton mAudioButton;
    /**
     * Toggles whether the remote stream's audio is received; it stays disabled until remote video
     * arrives.
     */
    private ImageButton mMicButton;
    private ImageButton mDocButton;

    // Intent data
    public final static String INTENT_EXTRA_OPENTOK_API_KEY = "com.melrivel.android.vetonline24.opentok_api_key";
    public final static String INTENT_EXTRA_OPENTOK_SESSION_ID = "com.melrivel.android.vetonline24.opentok_session_id";
    public final static String INTENT_EXTRA_OPENTOK_TOKEN = "com.melrivel.android.vetonline24.opentok_token";
    public final static String INTENT_EXTRA_CALL_ID = "com.melrivel.android.vetonline24.call_id";
    /**
     * Read as seconds: the countdown starts at this value and drops by one every 1000 ms.
     */
    public final static String INTENT_EXTRA_MAX_CALL_DURATION = "com.melrivel.android.vetonline24.max_call_duration";
    /**
     * Remaining-seconds threshold at or below which the countdown text turns red.
     */
    public final static String INTENT_EXTRA_CALL_ALERT_DURATION = "com.melrivel.android.vetonline24.call_alert_duration";
    private Intent mCallingIntent;
    private String mOpentokApiKey;
    private String mOpentokSessionId;
    private String mOpentokToken;
    /**
     * Defaults to 0 when the extra is absent; it is sent to the server and passed to the docs and
     * feedback screens.
     */
    private int mCallId;
    private int mMaxCallDuration;
    private int mCallAlertDuration;
    /**
     * Supplies "code", "time" and "credits" when credits are settled for users not logged in; it
     * stays null if parsing in onCreate threw.
     */
    private JSONObject mParamsFromPromoCode;

    // Accessory member variables
    private static final boolean SUBSCRIBE_TO_SELF = false;
    /**
     * Upper bound on the self-view width in onConnected, applied before multiplying by the display
     * density.
     */
    private static final int PUBLISHER_MAX_WIDTH_PX = 200;
    /**
     * Matched in onActivityResult and passed to finishActivity so closePanel can close an open
     * docs screen.
     */
    private static final int REQUEST_CODE_DOCS = 1;
    /**
     * Set once remote video arrives; onDisconnected copies it into mGotoFeedback, so feedback is
     * offered only after the remote side was seen.
     */
    private boolean mVetHasAnswered = false;
    /**
     * Set by the hangup button just before disconnecting; in the promo-code branch of
     * onDisconnected only a true value leads to credit settlement and closing, after which it is
     * reset.
     */
    private boolean mTerminateCall = false;
    /**
     * True from onConnected until onDisconnected; the hangup and countdown paths disconnect only
     * while it is set.
     */
    private boolean mConnectedToSession = false;
    private boolean mGotoFeedback = false;
    private boolean mDocListOpen = false;
    private View mPublisherView;
    private View mSubscriberView;
    /**
     * Prevents closePanel from starting the feedback screen more than once.
     */
    private boolean mGoneToFeedback = false;
    /**
     * Set after the server answers the credit update, so hangup and onDisconnected never send it a
     * second time.
     */
    private boolean mCreditsUpdated = false;

    // Countdown timer
    private Timer mCallTimer;
    /**
     * Written on the Timer thread and read inside the runnables posted to the UI thread.
     */
    private int mCallTimerSeconds;

    // OpenTok object handles
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get data for starting calling

        mCallingIntent = getIntent();

        mOpentokApiKey = mCallingIntent.getStringExtra(INTENT_EXTRA_OPENTOK_API_KEY);
        mOpentokSessionId = mCallingIntent.getStringExtra(INTENT_EXTRA_OPENTOK_SESSION_ID);
        mOpentokToken = mCallingIntent.getStringExtra(INTENT_EXTRA_OPENTOK_TOKEN);
        mCallId = mCallingIntent.getIntExtra(INTENT_EXTRA_CALL_ID, 0);
        mMaxCallDuration = mCallingIntent.getIntExtra(INTENT_EXTRA_MAX_CALL_DURATION, 0);
        // With the default 0, the text turns red only when the countdown reaches zero.
        mCallAlertDuration = mCallingIntent.getIntExtra(INTENT_EXTRA_CALL_ALERT_DURATION, 0);

        // Any exception while building the JSON is caught and logged, leaving mParamsFromPromoCode
        // null.
        try {
            mParamsFromPromoCode = new JSONObject(mCallingIntent.getStringExtra("com.melrivel.android.vetonline24.params_promo_code"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Inflate view and create connection to OpenTok service
        // Disable mic and docs button. Will be turned on after other side has picked up.

        setContentView(R.layout.activity_call);
        mCallTimerView = (TextView) findViewById(R.id.call_timer);
        mWaitingIndicator = (ProgressBar) findViewById(R.id.call_waiting);
        mHangupButton = (Button)findViewById(R.id.call_hangup);
        mCameraButton = (ImageButton)findViewById(R.id.call_camera_button);
        mAudioButton = (ImageButton)findViewById(R.id.call_audio_button);
        mMicButton = (ImageButton)findViewById(R.id.call_mic_button);
        mDocButton = (ImageButton)findViewById(R.id.call_docs_button);
        mContainerView = (FrameLayout) findViewById(R.id.call_container);
        // Both buttons are enabled in onVideoDataReceived, once the other side's video is showing.
        mMicButton.setEnabled(false);
        mDocButton.setEnabled(false);

        mCreditsUpdated = false;

        // Start call

        mSession = new Session(this, mOpentokApiKey, mOpentokSessionId);
        // The listener is set before connect so onConnected, onStreamReceived and the error
        // callbacks reach this activity.
        mSession.setSessionListener(this);
        mSession.connect(mOpentokToken);

        // Keeps the display awake for the call; onPause clears it when the activity is finishing.
        getWindow().getDecorView().setKeepScreenOn(true);

    }


    @Override
    protected void onPause() {
        // When the activity is going away by any route, the hangup button's click handling runs so
        // the session is disconnected or credits are settled.
        if (isFinishing()) {
            getWindow().getDecorView().setKeepScreenOn(false);
            mHangupButton.performClick();
        }
        super.onPause();
    }

    /**
     * Back presses are consumed without calling super, so the call can be left only through hangup
     * or the end-of-call flows.
     */
    @Override
    public void onBackPressed() {
        // Intercept
    }

    /**
     * PublisherKit interface
     */

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream){ }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        // Removes the self-view once the published stream has ended.
        if (mPublisher != null) {
            mContainerView.removeView(mPublisher.getView());
        }
        mPublisher = null;
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        // Publisher, session and subscriber errors are only shown as an alert; no retry or cleanup
        // follows.
        showAlertWithMessage(opentokError.getMessage());
    }

    /**
     * Session interface
     */

    @Override
    public void onConnected(Session session) {

        // Created only after the session is connected, because publishing requires a connected
        // session.
        mPublisher = new Publisher(this);
        mPublisher.setPublisherListener(this);
        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        // Switches away from the default camera; cameraButtonClicked swaps back and forth
        // afterwards.
        mPublisher.swapCamera();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The density is cast to int before scaling, so a density of 2.75 multiplies by 2.
        int density = (int)(outMetrics.density);
        // Example: a 300 px wide container gives min(200, 150) = 150, height 150*3/4 = 112, and
        // with density 2 a 300x224 px view in the bottom-left corner.
        int publisherViewWidth = Math.min(PUBLISHER_MAX_WIDTH_PX, mContainerView.getWidth() / 2);
        int publisherViewHeight = (publisherViewWidth * 3) / 4;
        FrameLayout.LayoutParams publisherViewLayoutParams =
                new FrameLayout.LayoutParams(publisherViewWidth * density, publisherViewHeight * density,
                        Gravity.BOTTOM | Gravity.LEFT);
        mPublisherView = mPublisher.getView();
        mContainerView.addView(mPublisherView, publisherViewLayoutParams);

        // The view is added before publishing so the local preview has a place in the layout.
        mSession.publish(mPublisher);

        mConnectedToSession = true;
        // Cleared on each connection so closePanel can start the feedback screen for this call.
        mGoneToFeedback = false;
    }

    @Override
    public void onDisconnected(Session session) {

        mConnectedToSession = false;

        // Stops the countdown so it cannot act on a session that is already gone.
        if (mCallTimer != null) {
            mCallTimer.cancel();
        }

        mGotoFeedback = mVetHasAnswered;

        // Tells the server the call ended; the listener decides how the screen closes.
        WebService.removeCallFromQueue(mCallId, "end", mApplication.mPersistentUserData.mLoggedInAsUser, new HttpRequest.HttpRequestListener() {

            @Override
            public void onHttpResponse(String responseString) {

                // Logged-in users close straight away; credits are settled only for promo-code
                // users.
                if ( mApplication.mPersistentUserData.mLoggedInAsUser ) {
                    // User case
                    closePanel();
                }
                else {
                    // Promo code case
                    if ( mTerminateCall ) {
                        mTerminateCall = false;
                        if ( ! mCreditsUpdated && ! mApplication.mPersistentUserData.mLoggedInAsUser ) {
                            try {
                                // Sends the call id with the promo code's code, time and credits,
                                // and closes only after the server answers; a missing key throws
                                // JSONException, which is logged without closing.
                                WebService.updateCreditsAfterCall(String.valueOf(mCallId),
                                        mParamsFromPromoCode.getString("code"),
                                        mParamsFromPromoCode.getInt("time"),
                                        mParamsFromPromoCode.getInt("credits"),
                                        new HttpRequest.HttpRequestListener() {
                                            @Override
                                            public void onHttpResponse(String responseString) {
                                                mCreditsUpdated = true;
                                                closePanel();
                                            }
                                        });
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Credits were already settled, so the screen closes directly.
                            closePanel();
                        }
                    }
                }
            }
        });

        // Cleared so a later hangup click takes the branch that settles credits or closes, and so
        // the countdown's null check sees the call has ended.
        mSession = null;

    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Only the first remote stream is subscribed; later ones are ignored while a subscriber
        // exists.
        if (mSubscriber == null) {
            mSubscriber = new Subscriber(this, stream);
            mSubscriber.setVideoListener(this);
            mSubscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            session.subscribe(mSubscriber);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // Reacts only when the dropped stream is the subscribed one, matched by stream id.
        if ( (mSubscriber != null) && (mSubscriber.getStream().getStreamId().equals(stream.getStreamId())) ) {
            mContainerView.removeView(mSubscriber.getView());
            mSubscriber = null;
            /*stop the timer*/
            if ( mCallTimer != null ) {
                mCallTimer.cancel();
            }
            // Disconnecting leads to onDisconnected, which reports the end and closes the screen.
            session.disconnect();
        }
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        showAlertWithMessage(opentokError.getMessage());
    }

    /**
     * Session Subscriber interface
     */

    @Override
    public void onConnected(SubscriberKit subscriberKit) { }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        // Clearing the subscriber lets onStreamReceived subscribe to a new stream.
        if (mSubscriber != null) {
            mContainerView.removeView(mSubscriber.getView());
        }
        mSubscriber = null;
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        showAlertWithMessage(opentokError.getMessage());
    }

    /**
     * Session VideoListener interface
     */

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {

        // The remote view fills the container, and the self-view is then brought in front of it so
        // it stays visible as an overlay.
        FrameLayout.LayoutParams subscriberViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mSubscriberView = mSubscriber.getView();
        mContainerView.addView(mSubscriberView, subscriberViewLayoutParams);
        mContainerView.bringChildToFront(mPublisherView);

        mMicButton.setEnabled(true);
        mDocButton.setEnabled(true);

        mWaitingIndicator.setVisibility(View.INVISIBLE);

        mVetHasAnswered = true;

        // Example: with 600 s and an alert at 60 s, the first run fires at once and shows 09:59;
        // the text turns red at 01:00.
        mCallTimerSeconds = mMaxCallDuration;
        mCallTimer = new Timer();
        mCallTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer's background thread, so every view change is posted with
                // runOnUiThread.
                mCallTimerSeconds--;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallTimerView.setText(String.format("%02d:%02d", mCallTimerSeconds/60, mCallTimerSeconds%60));
                    }
                });

                if ( mCallTimerSeconds <= mCallAlertDuration ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallTimerView.setTextColor(Color.RED);
                        }
                    });
                }

                // At zero the task cancels itself; only logged-in users are disconnected
                // automatically, while promo-code users see the countdown stop at 00:00.
                if ( mCallTimerSeconds <= 0 ) {
                    cancel();
                    if ( mApplication.mPersistentUserData.mLoggedInAsUser ) {
                        // Read once: the main thread nulls mSession when the call ends.
                        Session session = mSession;
                        if (session != null && mConnectedToSession) {
                            session.disconnect();
                        }
                    }
                }
            }
        }, 0, 1000);

        // Tell the server that the call has started

        WebService.removeCallFromQueue(mCallId, "start", mApplication.mPersistentUserData.mLoggedInAsUser, new HttpRequest.HttpRequestListener() {

            // Starting the countdown also tells the server the call has started; the reply is
            // ignored.
            @Override
            public void onHttpResponse(String responseString) { }
        });
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) { }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) { }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) { }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) { }



    /**
     * Click handlers
     */

    public void hangupButtonClicked(View v) {
        // Disabled immediately so repeated taps cannot disconnect twice or send the credit update
        // twice.
        v.setEnabled(false);
        // While connected, the flag is set and the session disconnected; onDisconnected finishes
        // the work once the server answers.
        if ( (mSession != null) && mConnectedToSession ) {
            mTerminateCall = true;
            mSession.disconnect();
        }
        else {
            // Without a connected session, promo-code credits are settled here directly, otherwise
            // the screen closes.
            if ( ! mCreditsUpdated && ! mApplication.mPersistentUserData.mLoggedInAsUser ) {
                try {
                    WebService.updateCreditsAfterCall(String.valueOf(mCallId),
                            mParamsFromPromoCode.getString("code"),
                            mParamsFromPromoCode.getInt("time"),
                            mParamsFromPromoCode.getInt("credits"),
                            new HttpRequest.HttpRequestListener() {
                                @Override
                                public void onHttpResponse(String responseString) {
                                    mCreditsUpdated = true;
                                    closePanel();
                                }
                            });
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                closePanel();
            }
        }
    }

    public void cameraButtonClicked(View v) {
        if ( mPublisher != null ) {
            // Switches between the device's cameras while publishing.
            mPublisher.swapCamera();
        }
    }

    public void audioButtonClicked(View v) {
        if ( mPublisher != null ) {
            // Flips local audio publishing and shows the matching icon.
            if ( mPublisher.getPublishAudio() ) {
                mPublisher.setPublishAudio(false);
                mAudioButton.setImageResource(R.drawable.audio_off);
            }
            else {
                mPublisher.setPublishAudio(true);
                mAudioButton.setImageResource(R.drawable.audio_on);
            }
        }
    }

    public void micButtonClicked(View v) {
        if ( mSubscriber != null ) {
            // Flips receiving the remote audio and shows the matching icon.
            if ( mSubscriber.getSubscribeToAudio() ) {
                mSubscriber.setSubscribeToAudio(false);
                mMicButton.setImageResource(R.drawable.mic_off);
            }
            else {
                mSubscriber.setSubscribeToAudio(true);
                mMicButton.setImageResource(R.drawable.mic_on);
            }
        }
    }

    public void docButtonClicked(View v) {
        // Marked open so closePanel can close the docs screen if the call ends while it is
        // showing.
        mDocListOpen = true;
        startActivityForResult(new Intent(this, DocsDuringCallActivity.class)
                .putExtra(INTENT_EXTRA_CALL_ID, mCallId), REQUEST_CODE_DOCS);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_DOCS:
                // The docs screen has returned, so closePanel must not try to close it.
                mDocListOpen = false;
                break;
            default:
                break;
        }
    }


    /**
     * Other methods
     */

    private void closePanel() {

        // User data is reloaded first; only in its callback does the screen close the docs view,
        // open feedback and finish.
        reloadUserData(new HttpRequest.HttpRequestListener() {
            @Override
            public void onHttpResponse(String responseString) {
                if ( mDocListOpen ) finishActivity(REQUEST_CODE_DOCS);
                // Feedback is shown once and only if remote video had arrived: FeedbackActivity
                // for logged-in users, FeedbackForVetActivity with the call id under the call_code
                // key otherwise.
                if ( mGotoFeedback && ! mGoneToFeedback ) {
                    if (mApplication.mPersistentUserData.mLoggedInAsUser) {
                        startActivity(new Intent(CallActivity.this, FeedbackActivity.class)
                                .putExtra(INTENT_EXTRA_CALL_ID, mCallId));
                    }
                    else {
                        startActivity(new Intent(CallActivity.this, FeedbackForVetActivity.class)
                                .putExtra("com.melrivel.android.vetonline24.call_code", mCallId));
                    }
                    mGoneToFeedback = true;
                }
                // Finishes whether or not feedback was started.
                finish();
            }
        });
    }
}
