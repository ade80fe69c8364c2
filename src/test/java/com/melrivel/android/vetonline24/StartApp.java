package com.melrivel.android.vetonline24;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches StartActivity as the launcher does, lets the splash run and prints the screen
 * that it reaches with its texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent started = AppHost.nextIntent();
        Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        AppHost.finishRequests();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + AppHost.texts(screen));
    }
}
