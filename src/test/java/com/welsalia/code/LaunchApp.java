/*
 * Runs the gate screen by hand rather than asserting anything. It can set ANDROID_ID and submit a
 * code taken from system properties. For a number of seconds it then prints the status line and
 * the pair code whenever either changes, and finally reports whether the activity started
 * MainActivity. It does not extend GateTestBase, so no test server is started and none is put into
 * license.server.
 */
package com.welsalia.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import dev.cobalt.app.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the gate screen under Robolectric, the Android host here.
 * Run with `mvn -q test -Dtest=LaunchApp [-Dlicense.server=URL] [-Dandroid.id=ID] [-Dcode=CODE]
 * [-Dseconds=N]`. It does the host's part only: sets the device id, types and presses CONECTAR
 * when a code is given, runs the main looper in step with real time and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void run() throws Exception {
        String androidId = System.getProperty("android.id");
        if (androidId != null) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, androidId);
        }
        SplashLoginActivity activity = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
        GateViews screen = new GateViews(activity);

        String code = System.getProperty("code");
        if (code != null) {
            System.out.println("typed " + code + ", pressing " + screen.button.getText());
            screen.submit(code);
        }
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));
        long end = System.currentTimeMillis() + seconds * 1000;
        String lastStatus = null;
        String lastPair = null;
        while (true) {
            String s = screen.status.getText().toString();
            if (!s.equals(lastStatus)) System.out.println("status: " + (lastStatus = s));
            // A hidden pair code prints as (hidden), so a change in visibility is reported even
            // when the text stays the same.
            String p = screen.pairCode.getVisibility() == View.VISIBLE ? screen.pairCode.getText().toString() : "(hidden)";
            if (!p.equals(lastPair)) System.out.println("pair code: " + (lastPair = p));
            if (System.currentTimeMillis() >= end) break;
            Thread.sleep(100);
            // Sleeping 100 ms of real time and then moving the looper clock by the same 100 ms
            // keeps the app's delayed posts in step with the real clock the server runs on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity gives the first intent the activity started, or null if it
        // started none.
        boolean opened = next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        System.out.println("MainActivity started: " + (opened ? "yes" : "no"));
    }
}
