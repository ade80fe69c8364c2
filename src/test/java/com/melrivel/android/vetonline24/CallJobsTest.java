/*
 * Drives the call screens end to end with Robolectric against the web service that AppHost starts.
 * A second OpenTok Session joins each call as the other party. The tests check the screens,
 * dialogs and intents that follow, then read the service's records (credits, call history,
 * documents, online vets) through WebService to confirm the effects. Each test logs in or
 * registers its own user first. tearDown waits out pending requests so that no reply reaches the
 * next test.
 */
package com.melrivel.android.vetonline24;

import static com.melrivel.android.vetonline24.CallActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.opentok.android.Publisher;
import com.opentok.android.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 to 14: the video call, its documents, feedback and the vet's home, with the call's rules. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    VolApplication app;
    /**
     * The far side of the current call, set by talk. Tests disconnect it to make the other party
     * leave.
     */
    Session peer;

    @Before
    public void setUp() throws Exception {
        // Must come before any request, because it starts the service and points WebService at it.
        AppHost.start();
        app = (VolApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finishRequests();
    }

    static JSONObject user(int id) throws Exception {
        return AppHost.ask(l -> WebService.getUser("" + id, l)).getJSONObject("data");
    }

    /**
     * Marks a vet online, then opens a call for user uid with the given credits. It returns the
     * reply's data, whose api_key, session_id, token, call_id and alert_duration fields intent()
     * copies into the call screen's extras.
     */
    static JSONObject dial(int uid, int credits) throws Exception {
        AppHost.ask(l -> WebService.setVetOnlineStatus(2, 1, l));
        return AppHost.ask(l -> WebService.getOpenTokDataForUser(uid, 1, 4, "", 600, credits, l)).getJSONObject("data");
    }

    /**
     * Builds the intent the call screen expects from a call's data, with max as the length limit
     * in seconds. Data without params passes an empty JSON object.
     */
    Intent intent(JSONObject d, int max) throws Exception {
        return new Intent(app, CallActivity.class).putExtra(INTENT_EXTRA_OPENTOK_API_KEY, d.getString("api_key"))
                .putExtra(INTENT_EXTRA_OPENTOK_SESSION_ID, d.getString("session_id"))
                .putExtra(INTENT_EXTRA_OPENTOK_TOKEN, d.getString("token")).putExtra(INTENT_EXTRA_CALL_ID, d.getInt("call_id"))
                .putExtra(INTENT_EXTRA_MAX_CALL_DURATION, max).putExtra(INTENT_EXTRA_CALL_ALERT_DURATION, d.getInt("alert_duration"))
                .putExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE, d.optString("params", "{}"));
    }

    /**
     * Joins the call's session by its id, connects and publishes a stream. It then waits until the
     * call screen enables its docs button, which the tests take as the call being live.
     */
    CallActivity talk(CallActivity c) throws Exception {
        peer = new Session(app, "k", c.getIntent().getStringExtra(INTENT_EXTRA_OPENTOK_SESSION_ID));
        peer.connect("t");
        peer.publish(new Publisher(app));
        AppHost.waitUntil(() -> c.findViewById(R.id.call_docs_button).isEnabled());
        return c;
    }

    CallActivity talk(Intent i) throws Exception {
        return talk(Robolectric.buildActivity(CallActivity.class, i).setup().get());
    }

    /**
     * Each click toggles the button, so the returned drawable shows the state after this click.
     * Two calls in a row give off, then on.
     */
    static int res(ImageButton b) {
        b.performClick();
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Job 10: a user calls Anna from the vet list; video, countdown, buttons, hang-up into feedback. */
    @Test
    public void videoCall() throws Exception {
        AppHost.logIn(1, true);
        AppHost.ask(l -> WebService.setVetOnlineStatus(2, 1, l));
        // The promo check's data is passed on as the params string, as the home screen does.
        String p = AppHost.ask(l -> WebService.checkPromoCode("SKIN15", 1, 1, l)).getString("data");
        ExpandableListView lv = Robolectric.buildActivity(VetListActivity.class, new Intent(app, VetListActivity.class)
                .putExtra(VetListActivity.INTENT_EXTRA_SPEC_ID, 4).putExtra(VetListActivity.INTENT_EXTRA_FIRST_LEVEL, false)
                .putExtra(SpecializationsActivity.INTENT_EXTRA_PARAMS_PROMO_CODE, p)).setup().get().findViewById(R.id.vetlist_list);
        // Waits for more than one row so that position 1 exists before the click.
        AppHost.waitUntil(() -> lv.getCount() > 1);
        lv.performItemClick(null, 1, 0);
        CallActivity c = talk(AppHost.next(CallActivity.class));
        assertEquals(View.INVISIBLE, c.findViewById(R.id.call_waiting).getVisibility());
        assertTrue(c.findViewById(R.id.call_mic_button).isEnabled());
        TextView t = c.findViewById(R.id.call_timer);
        AppHost.waitUntil(() -> t.getText().toString().matches("14:5\\d"));
        ImageButton a = c.findViewById(R.id.call_audio_button);
        assertEquals(R.drawable.audio_off, res(a));
        assertEquals(R.drawable.audio_on, res(a));
        assertEquals(R.drawable.mic_off, res(c.findViewById(R.id.call_mic_button)));
        c.findViewById(R.id.call_hangup).performClick();
        Intent f = AppHost.nextIntent();
        assertEquals(FeedbackActivity.class.getName(), f.getComponent().getClassName());
        // The feedback screen must receive the same call id under the call id extra. The -1
        // default makes a missing extra fail the check.
        assertEquals(c.getIntent().getIntExtra(INTENT_EXTRA_CALL_ID, 0), f.getIntExtra(INTENT_EXTRA_CALL_ID, -1));
        assertTrue(c.isFinishing());
    }

    /** Job 11: from the call's docs button, a picked picture is sent and listed in the call's documents. */
    @Test
    public void docsDuringCall() throws Exception {
        AppHost.logIn(1, true);
        talk(intent(dial(1, 5), 600)).findViewById(R.id.call_docs_button).performClick();
        DocsDuringCallActivity d = AppHost.next(DocsDuringCallActivity.class);
        d.findViewById(R.id.docs_send_picture).performClick();
        Intent pick = AppHost.nextIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A 4x4 PNG in the app's cache dir is the picked image. Its file URI goes back as the
        // picker's result, and the screen re-encodes it as JPEG before uploading.
        File f = new File(d.getCacheDir(), "p.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // This text is the service's message, shown in the screen's alert.
        assertEquals("The picture has been sent.", AppHost.dialog());
        d.findViewById(R.id.docs_documents).performClick();
        ListView lv = AppHost.next(CallDocsActivity.class).findViewById(R.id.calldocs_list);
        AppHost.waitUntil(() -> lv.getCount() == 1);
    }

    /** Job 12: a call's documents show date and sender (user, vet); a row opens its link, which serves the picture. */
    @Test
    public void callDocs() throws Exception {
        AppHost.logIn(1, true);
        int id = dial(1, 5).getInt("call_id");
        for (boolean u : new boolean[] {true, false}) {
            // One upload as the user side (true) and one as the vet side (false), so the list
            // holds two rows in that order.
            AppHost.ask(l -> WebService.uploadImage("iVBORw0KGgoA", id, u, l));
        }
        JSONArray docs = AppHost.ask(l -> WebService.getDocListForCall(id, true, l)).getJSONArray("data");
        DocsDuringCallActivity d = Robolectric.buildActivity(DocsDuringCallActivity.class,
                new Intent().putExtra(INTENT_EXTRA_CALL_ID, id)).setup().get();
        d.findViewById(R.id.docs_documents).performClick();
        ListView lv = AppHost.next(CallDocsActivity.class).findViewById(R.id.calldocs_list);
        AppHost.waitUntil(() -> lv.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // unixtime is in seconds and Date takes milliseconds, hence the factor 1000: 1000
            // seconds becomes 1,000,000 ms.
            assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new Date(docs.getJSONObject(i).getLong("unixtime") * 1000)), text(row, android.R.id.text1));
            assertEquals(d.getString(i == 0 ? R.string.user : R.string.vet), text(row, android.R.id.text2));
        }
        lv.performItemClick(null, 1, 0);
        Intent v = AppHost.nextIntent();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals(docs.getJSONObject(1).getString("docLINK"), v.getDataString());
        // The link must serve back exactly the bytes of the Base64 string that was uploaded.
        assertArrayEquals(java.util.Base64.getDecoder().decode("iVBORw0KGgoA"), HttpRequest.readAll(new URL(v.getDataString()).openStream()));
    }

    /** Job 13 with the user side's end: the vet leaving ends the call into the user's rating, sent and stored. */
    @Test
    public void feedback() throws Exception {
        AppHost.logIn(1, true);
        CallActivity c = talk(intent(dial(1, 5), 600));
        // On the user's side, the other party leaving ends the call by itself and opens the user's
        // feedback screen.
        peer.disconnect();
        FeedbackActivity f = AppHost.next(FeedbackActivity.class);
        assertTrue(c.isFinishing());
        ((RatingBar) f.findViewById(R.id.feedback_rating)).setRating(4);
        EditText e = f.findViewById(R.id.feedback_comment);
        e.setText("Good");
        f.findViewById(R.id.feedback_send).performClick();
        assertEquals("Thank you for your feedback.", AppHost.dialog());
        assertTrue(f.isFinishing());
        JSONArray h = AppHost.ask(l -> WebService.callHistoryForUser(1, true, l)).getJSONArray("data");
        // The newest call is last in the history, so its score and comment must be the ones just
        // sent.
        JSONObject k = h.getJSONObject(h.length() - 1);
        assertEquals(4, k.getInt("score"));
        assertEquals("Good", k.getString("comment"));
    }

    /** The vet's side: the user leaving keeps the screen; each vet hang-up bills a credit and opens the vet's feedback. */
    @Test
    public void vetSideEnd() throws Exception {
        // A fresh user with a card and 10 bought credits, so the balance is known to be 10 before
        // the first call.
        int u = AppHost.newUser().getInt("useID");
        AppHost.ask(l -> WebService.updateCardInfoForUser(u, "tok", "4242", false, l));
        AppHost.ask(l -> WebService.buyCreditsForUser(u, 10, 9.99, "", l));
        // From here on the app acts as vet 2, not as a user.
        AppHost.logIn(2, false);
        FeedbackForVetActivity f = null;
        for (int i = 0; i < 2; i++) {
            // Opens a waiting call from the user before the vet side asks for its own session
            // data.
            dial(u, 10);
            JSONObject d = AppHost.ask(l -> WebService.getOpenTokDataForVet(u, 1, 4, l)).getJSONObject("data");
            CallActivity c = talk(intent(d, d.getInt("max_duration")));
            // Only in the first round does the user leave first. The vet's screen must then
            // neither finish nor start another screen within half a second.
            if (i == 0) {
                peer.disconnect();
                AppHost.settle();
                assertFalse(c.isFinishing());
                assertNull(shadowOf(app).getNextStartedActivity());
            }
            c.findViewById(R.id.call_hangup).performClick();
            f = AppHost.next(FeedbackForVetActivity.class);
            assertTrue(c.isFinishing());
            // Each vet hang-up bills one credit: 9 left after the first call, 8 after the second.
            assertEquals(9 - i, user(u).getInt("useCREDITS"));
        }
        // The comment goes to the feedback screen of the second call.
        EditText e = f.findViewById(R.id.vetfeedback_comment);
        e.setText("Fine");
        f.findViewById(R.id.vetfeedback_send).performClick();
        assertEquals("Thank you for your feedback.", AppHost.dialog());
        assertTrue(f.isFinishing());
    }

    /** The countdown is plain until the seconds left reach the alert duration, then red. */
    @Test
    public void countdownAlert() throws Exception {
        AppHost.logIn(1, true);
        TextView t = talk(intent(dial(1, 5), 62)).findViewById(R.id.call_timer);
        AppHost.waitUntil(() -> t.length() > 0);
        // A limit of 62 seconds first shows 61 seconds left, 01:01, still in the plain colour.
        assertEquals("01:01", t.getText().toString());
        assertNotEquals(Color.RED, t.getCurrentTextColor());
        AppHost.waitUntil(() -> t.getCurrentTextColor() == Color.RED);
        // The text first turns red with 60 seconds left, at 01:00, one tick after the plain 01:01.
        assertEquals("01:00", t.getText().toString());
    }

    /** Job 14: Lea goes online, a new waiting call rings, answering starts its call (a call given up is refused); back online after it, offline and silent once she leaves. */
    @Test
    public void vetHome() throws Exception {
        JSONObject u = AppHost.newUser();
        AppHost.logIn(6, false);
        ActivityController<VetHomeActivity> home = Robolectric.buildActivity(VetHomeActivity.class).setup();
        VetHomeActivity v = home.get();
        Switch s = v.findViewById(R.id.vethome_switch);
        TextView st = v.findViewById(R.id.vethome_status);
        // The switch puts the vet online. The status text confirms the service accepted it.
        s.performClick();
        AppHost.waitUntil(() -> v.getString(R.string.online).equals(st.getText().toString()));
        int first = AppHost.ask(l -> WebService.getOpenTokDataForUser(u.getInt("useID"), 4, 8, "", 600, 0, l)).getJSONObject("data").getInt("call_id");
        ListView lv = v.findViewById(R.id.vethome_list);
        int[] row = {-1};
        // Finds the row whose name is the new user's full name. Its position is kept in row for
        // the clicks below.
        java.util.concurrent.Callable<Boolean> waiting = () -> {
            for (int i = 0; i < lv.getCount(); i++) {
                if (("Cal " + u.getString("useLNAME")).equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("name"))) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        };
        AppHost.waitUntil(waiting);
        // The ringing player is read from the screen's private field so that its state can be
        // checked.
        MediaPlayer mp = ReflectionHelpers.getField(v, "mMediaPlayer");
        assertTrue(mp.isPlaying());
        // The caller gives up before Lea answers (the list is not polled meanwhile): refused; the next call is answered.
        HttpRequest.readAll(new URL(AppHost.service.baseUrl() + "/remove_call_from_queue.php?as_user=1&start_end=end&callid=" + first).openStream());
        lv.performItemClick(null, row[0], 0);
        assertEquals("This call is no longer waiting.", AppHost.dialog());
        String sid = AppHost.ask(l -> WebService.getOpenTokDataForUser(u.getInt("useID"), 4, 8, "", 600, 0, l)).getJSONObject("data").getString("session_id");
        // Reset so that the waiting check must find the second call's row afresh.
        row[0] = -1;
        AppHost.waitUntil(waiting);
        lv.performItemClick(null, row[0], 0);
        Intent c = AppHost.nextIntent();
        assertEquals(CallActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(sid, c.getStringExtra(INTENT_EXTRA_OPENTOK_SESSION_ID));
        // Answering stops the ringing and turns the switch off while the call runs.
        assertFalse(mp.isPlaying());
        assertFalse(s.isChecked());
        // Returning from the call with RESULT_OK puts the vet back online.
        shadowOf(v).receiveResult(c, Activity.RESULT_OK, null);
        assertTrue(s.isChecked());
        v.finish();
        home.pause().stop().destroy();
        // Six seconds pass after the screen is destroyed. Then the checks confirm that its player
        // has been released and that no vet is online for specialization 8.
        long afterPoll = System.currentTimeMillis() + 6000;
        AppHost.waitUntil(() -> System.currentTimeMillis() > afterPoll);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertEquals(0, AppHost.ask(l -> WebService.getVetsForSpecialization(8, false, l)).getJSONObject("data").getJSONArray("online_vets").length());
    }
}
