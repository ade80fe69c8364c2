package com.melrivel.android.vetonline24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import vetservice.VetService;

/**
 * What the device does for the app here: the stand-in web service on this machine with WebService
 * pointed at it, the main looper run while replies arrive, and the screens that the app starts.
 */
final class AppHost {

    static VetService service;

    /** Starts the stand-in web service once for the JVM; call before the app's first request. */
    static void start() throws Exception {
        if (service == null) {
            service = VetService.start(0);
            System.setProperty("vetonline24.service_url", service.baseUrl());
        }
        service.setMessage(0, "");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Request {
        void send(HttpRequest.HttpRequestListener listener) throws Exception;
    }

    /** Makes one of the app's WebService calls, as a test's own call, and waits for its reply. */
    static JSONObject ask(Request request) throws Exception {
        String[] reply = new String[1];
        request.send(response -> reply[0] = response);
        waitUntil(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    /** Makes the service's user the app's logged-in one, as a log-in leaves it; returns the user's row. */
    static JSONObject logIn(int id, boolean asUser) throws Exception {
        VolApplication app = (VolApplication) RuntimeEnvironment.getApplication();
        app.mPersistentUserData.mUserId = id;
        app.mPersistentUserData.mLoggedInAsUser = asUser;
        return app.mUserDbRow = ask(l -> WebService.getUser("" + id, l)).getJSONObject("data");
    }

    /** Registers a new user (no credits, no card) and returns the user's row. */
    static JSONObject newUser() throws Exception {
        String name = "N" + System.nanoTime();
        return ask(l -> WebService.registrationForUser("Cal", name, name + "@t.example", "pw", "pw", false, false, l)).getJSONObject("data");
    }

    /** Runs the main looper for half a second, for checks that nothing more happens. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Waits until no request or image load is under way and their replies are handled, so that
     * none lands while Robolectric sets up the next test.
     */
    static void finishRequests() throws Exception {
        int[] quiet = {0};
        waitUntil(() -> (quiet[0] = loading() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet[0] + 1) > 2);
    }

    private static boolean loading() {
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : frames) {
                if (frame.getClassName().startsWith(HttpRequest.class.getName())
                        || frame.getClassName().startsWith(ImageCache.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the app to start a screen, checks which, and shows it as the device would. */
    static <T extends Activity> T next(Class<T> screen) throws Exception {
        Intent started = nextIntent();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Waits for the app to start a screen and returns its intent. */
    static Intent nextIntent() throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for a dialog, returns its message and closes it. */
    static String dialog() throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    /** The texts that a screen shows, one a line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append(adapter.getItem(i)).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }
}
