/*
 * Drives the start, intro, registration, terms and authorization screens under Robolectric against
 * the service that AppHost starts before each test and whose requests it finishes after. Most
 * tests seed the stored user data, launch a screen, then take the next started screen with
 * AppHost.next or nextIntent and check what was saved, shown in a dialog or passed as extras. The
 * tests share the application object and its stored PersistentUserData, so each writes the fields
 * it relies on before launching. unansweredCheckShowsIntro stops the shared service and starts it
 * again on the same port in finally, so later tests still reach it.
 */
package com.melrivel.android.vetonline24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 5 and 15: the start, the intro, signing up, the terms, the authorization check. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Read after AppHost.start, so it is the application instance the screens under test use; its
     * mPersistentUserData and mUserDbRow are what the checks read.
     */
    private VolApplication app;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = (VolApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Outstanding requests are finished here so that none from this test is still open when
        // the next test starts.
        AppHost.finishRequests();
    }

    /**
     * Writes the id and the ask flag, saves them, and only then launches StartActivity, so the
     * start screen reads the values just set; the id decides the service's answer in the tests
     * below: 1 is accepted, 4 is a vet, 999999 is rejected.
     */
    private void storeUser(int id, boolean ask) {
        app.mPersistentUserData.mUserId = id;
        app.mPersistentUserData.mAskHowToLogIn = ask;
        // The save must come before the launch; the checks build a fresh PersistentUserData from
        // the application and so see only what was saved.
        app.mPersistentUserData.save();
        Robolectric.buildActivity(StartActivity.class).setup();
    }

    /**
     * A wrong id gives a null view and a NullPointerException on setText; a view that is not an
     * EditText fails the cast.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Job 1: a stored user whom the service accepts goes to the user home with fresh data. */
    @Test
    public void storedUserGoesHome() throws Exception {
        storeUser(1, false);
        AppHost.next(HomeActivity.class);
        // The e-mail in the application's user row shows that user 1's data was fetched from the
        // service, not only the id kept.
        assertEquals("tom@example.com", app.mUserDbRow.getString("useEMAIL"));
    }

    /** Job 1: a stored vet asked how to log in picks vet, reaches the vet home, and is not asked again. */
    @Test
    public void vetPicksVetHome() throws Exception {
        storeUser(4, true);
        // The test waits for the how-to-log-in dialog rather than reading it at once, since it
        // need not exist right after setup.
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 1 of the dialog's list is the vet choice, which leads to VetHomeActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.next(VetHomeActivity.class);
        PersistentUserData stored = new PersistentUserData(app);
        // The || makes one assertion require both saved flags to be false: no further prompt, and
        // the vet choice recorded as not logged in as user.
        assertFalse(stored.mAskHowToLogIn || stored.mLoggedInAsUser);
    }

    /** Job 1: a stored user whom the service rejects is forgotten and sees the intro. */
    @Test
    public void rejectedUserSeesIntro() throws Exception {
        storeUser(999999, false);
        AppHost.next(IntroActivity.class);
        assertEquals(0, new PersistentUserData(app).mUserId);
    }

    /** Job 1: with no answer from the service, the stored user is kept and the intro follows the error. */
    @Test
    public void unansweredCheckShowsIntro() throws Exception {
        // The port is read before stopping so the finally block can start the service on it again;
        // AppHost.service is a shared static, and leaving it stopped would break every later test.
        int port = java.net.URI.create(AppHost.service.baseUrl()).getPort();
        AppHost.service.stop();
        try {
            storeUser(1, false);
            assertEquals(IntroActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
            assertEquals(app.getString(R.string.connection_error), AppHost.dialog());
            // Unlike the rejected case, where the saved id becomes 0, an unanswered check keeps id
            // 1.
            assertEquals(1, new PersistentUserData(app).mUserId);
        } finally {
            AppHost.service = vetservice.VetService.start(port);
        }
    }

    /** Job 2: the intro shows its pages; log-in stores the user and starts again; sign-up closes it on success. */
    @Test
    public void introLogInAndSignUp() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        IntroActivity intro = AppHost.next(IntroActivity.class);
        // The test waits until the intro list holds its three pages before reading the screen's
        // texts.
        AppHost.waitUntil(() -> ((ListView) intro.findViewById(R.id.intro_list)).getCount() == 3);
        assertTrue(AppHost.texts(intro).contains("Choose a vet"));
        type(intro, R.id.intro_email, "tom@example.com");
        type(intro, R.id.intro_passw, "tom123");
        intro.findViewById(R.id.intro_login).performClick();
        // Log-in finishes the intro and starts StartActivity again, which, with the saved id 1,
        // goes on to HomeActivity; the two next calls must come in this order.
        AppHost.next(StartActivity.class);
        assertTrue(intro.isFinishing());
        assertEquals(1, new PersistentUserData(app).mUserId);
        AppHost.next(HomeActivity.class);

        // A fresh intro is built for the sign-up path, since the first one is finishing.
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        again.findViewById(R.id.intro_signup).performClick();
        Intent registration = AppHost.nextIntent();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        // The registration screen is not run here: RESULT_OK is fed straight back to the intro,
        // and that result alone makes it finish.
        shadowOf(again).receiveResult(registration, Activity.RESULT_OK, null);
        assertTrue(again.isFinishing());
    }

    /**
     * Fills all five fields with fixed names and taps sign-up, then returns the still open screen
     * so the caller can check what followed: a started screen, a dialog, or a later result.
     */
    private RegistrationActivity form(String email, String password, String repeated) {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(registration, R.id.reg_first_name, "Ida");
        type(registration, R.id.reg_last_name, "Moss");
        type(registration, R.id.reg_email, email);
        type(registration, R.id.reg_passw, password);
        type(registration, R.id.reg_rep_passw, repeated);
        registration.findViewById(R.id.reg_signup).performClick();
        return registration;
    }

    /** Jobs 3 and 5: the form is checked, the terms are ticked and confirmed, the user is made and stored, the home opens. */
    @Test
    public void signUpWithTheForm() throws Exception {
        // The nanoTime-based address keeps each run's e-mail new to the service; the & and + in
        // the password must reach the service intact, which the log-in at the end checks.
        String email = "ida+" + System.nanoTime() + "@t.example";
        RegistrationActivity registration = form(email, "se&cr+et", "se&cr+et");
        TermsPrivacyActivity terms = AppHost.next(TermsPrivacyActivity.class);
        assertEquals(email, terms.getIntent().getStringExtra(TermsPrivacyActivity.INTENT_EXTRA_EMAIL));
        assertTrue(AppHost.dialog().startsWith("Please accept"));
        ListView rows = terms.findViewById(R.id.tos_listView);
        // Four child views mean the rows are laid out; performItemClick below needs the views from
        // getChildAt.
        AppHost.waitUntil(() -> rows.getChildCount() == 4);
        assertEquals("I have read the privacy policy.", rows.getItemAtPosition(1));
        // Only rows 0 to 2 are ticked; row 3 is left out, and refusedSignUpAndMandatoryTerms shows
        // that leaving out row 2 instead is refused.
        for (int i = 0; i < 3; i++) {
            rows.performItemClick(rows.getChildAt(i), i, i);
        }
        terms.findViewById(R.id.tos_confirm).performClick();
        AppHost.next(HomeActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertEquals(email, app.mUserDbRow.getString("useEMAIL"));
        assertEquals(app.mUserDbRow.getInt("useID"), new PersistentUserData(app).mUserId);
        assertTrue(AppHost.ask(l -> WebService.loginForUser(email, "se&cr+et", l)).getBoolean("success"));
        // Feeding the terms' RESULT_OK to the registration screen is what closes it as well.
        shadowOf(registration).receiveResult(terms.getIntent(), Activity.RESULT_OK, null);
        assertTrue(registration.isFinishing());
    }

    /** Jobs 3 and 5 rules: differing passwords are refused with the service's message; the terms need the first three rows. */
    @Test
    public void refusedSignUpAndMandatoryTerms() throws Exception {
        // Mismatched passwords are refused by the service; only a non-empty message is checked
        // since its wording comes from the service, and no screen may start.
        form("ida" + System.nanoTime() + "@t.example", "secret", "other");
        assertTrue(AppHost.dialog().length() > 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        form("ida" + System.nanoTime() + "@t.example", "secret", "secret");
        TermsPrivacyActivity terms = AppHost.next(TermsPrivacyActivity.class);
        // The dialog text shown when the terms open is kept to compare with the one shown after an
        // incomplete confirm.
        String mandatory = AppHost.dialog();
        ListView rows = terms.findViewById(R.id.tos_listView);
        AppHost.waitUntil(() -> rows.getChildCount() == 4);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Rows 0, 1 and 3 are ticked and row 2 is not, so the confirm must repeat the
        // mandatory-rows message.
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        terms.findViewById(R.id.tos_confirm).performClick();
        assertEquals(mandatory, AppHost.dialog());
        // Pending work is let run first, so a screen started late would still be caught by the
        // null check.
        AppHost.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Job 4: Facebook sign-up with a signed-in profile reaches the terms with it; with nobody signed in it is cancelled. */
    @Test
    public void signUpWithFacebook() throws Exception {
        // With no signed-in profile, the Facebook button must start no screen.
        LoginManager.getInstance().setSignedInProfile(null);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.reg_signup_fb).performClick();
        AppHost.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String id = "fb" + System.nanoTime();
        // The profile carries id, names and e-mail; the nanoTime-based id lets the test match it
        // exactly in the terms screen's extras.
        LoginManager.getInstance().setSignedInProfile(new JSONObject().put("id", id).put("first_name", "Liv")
                .put("last_name", "Dahl").put("email", id + "@t.example"));
        registration.findViewById(R.id.reg_signup_fb).performClick();
        TermsPrivacyActivity terms = AppHost.next(TermsPrivacyActivity.class);
        assertTrue(terms.getIntent().getBooleanExtra(TermsPrivacyActivity.INTENT_EXTRA_FB_REGISTRATION, false));
        assertEquals(id, terms.getIntent().getStringExtra(TermsPrivacyActivity.INTENT_EXTRA_FB_ID));
    }

    /** Job 15: on every resume the service's code decides: 0 nothing, 1 a message, 2 a message then close, others close. */
    @Test
    public void authorizationCodes() throws Exception {
        // One slot per code 0 to 3: the dialog message, if any, and whether the screen finished.
        String[] shown = new String[4];
        boolean[] closed = new boolean[4];
        for (int code = 0; code < 4; code++) {
            AppHost.service.setMessage(code, "Notice " + code);
            // Resetting the alert shadow makes getLatestAlertDialog see only a dialog from this
            // round.
            ShadowAlertDialog.reset();
            RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
            AppHost.settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                shown[code] = shadowOf(dialog).getMessage().toString();
                // Pressing OK lets code 2 close the screen after its message; code 3 closes
                // without one.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppHost.settle();
            }
            closed[code] = screen.isFinishing();
        }
        assertEquals("[null, Notice 1, Notice 2, null]", java.util.Arrays.toString(shown));
        assertEquals("[false, false, true, true]", java.util.Arrays.toString(closed));
    }
}
