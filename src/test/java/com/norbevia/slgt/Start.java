/*
 * Runs the app end to end under Robolectric against the local WebServer, following the launcher
 * intent. It builds the launch activity, lets ten simulated seconds pass so the splash can move
 * on, and builds whatever activity the splash started. Then it waits for the list and prints the
 * screen title and each row.
 */
package com.norbevia.slgt;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start here, with Robolectric as its host: mvn -q test -Dtest=Start (not one of the tests). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WebServer server = new WebServer();
        System.setProperty("slgt.domain_url", server.url());
        // The launcher entry in the manifest picks the first activity, so this run follows
        // whatever class the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norbevia.slgt");
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Ten seconds is longer than the splash waits even for an ad that never answers, which
        // LaunchTest shows moving on between 8 and 9 seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ListView list = main.findViewById(R.id.list);
        MainTest.await(() -> list.getAdapter() != null);
        System.out.println("== " + main.getTitle() + " ==");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i));
        }
        server.stop();
    }
}
