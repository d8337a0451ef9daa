/*
 * Robolectric tests of the splash, LoadingActivity: whether it loads and shows an interstitial or
 * skips it for a paid user, when it moves on to MainActivity and with which board, the cached
 * subscription flag, and Application's status tracking. The ad and billing classes are test stubs,
 * steered through InterstitialAd.answer and BillingClient.owned. Time moves only through idle(),
 * which advances the main looper clock, so each step checks what the splash has started by that
 * moment.
 */
package com.norbevia.slgt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void reset() {
        // These statics outlive a single test, so each test is put back to an ad that loads and no
        // purchases.
        InterstitialAd.answer = InterstitialAd.Answer.LOAD;
        BillingClient.owned.clear();
    }

    private static ActivityController<LoadingActivity> launch(Intent intent) {
        return Robolectric.buildActivity(LoadingActivity.class, intent).setup();
    }

    private static void idle(int seconds) {
        // Runs every main-looper task that falls due within the given seconds, which is how the
        // splash's delays fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The MainActivity that the splash started, with the board it was handed; null if none. */
    private static String mainStarted(Activity splash) {
        // getNextStartedActivity takes the intent off the queue, so a later call for the same
        // start gives null.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A missing extra prints as "null", so a start with no board gives "null/null".
        return next.getStringExtra("board_type") + "/" + next.getStringExtra("board_index");
    }

    private static boolean inApp() {
        // False when the splash has never written the flag.
        return RuntimeEnvironment.getApplication().getSharedPreferences("InApp", 0).getBoolean("InApp", false);
    }

    @Test
    public void unpaidStartShowsTheAdThenMain() {
        LoadingActivity splash = launch(new Intent().putExtra("board_type", "A").putExtra("board_index", "7")).get();
        assertEquals("load " + splash.getString(R.string.main_interstitial_id) + ": LOAD", ShadowLog.getLogsForTag("Ads").get(0).msg);
        // Even with the ad loaded at once, nothing starts in the first second; by the second
        // second the ad has been shown, the stub has dismissed it, and MainActivity opens with
        // board A/7 from the extras.
        idle(1);
        assertNull(mainStarted(splash));
        idle(1);
        assertEquals("show", ShadowLog.getLogsForTag("Ads").get(1).msg);
        assertEquals("A/7", mainStarted(splash));
    }

    @Test
    public void paidStartSkipsTheAd() {
        // commit writes synchronously, so the splash already sees the paid flag when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("InApp", 0).edit().putBoolean("InApp", true).commit();
        LoadingActivity splash = launch(new Intent()).get();
        idle(1);
        assertNull(mainStarted(splash));
        idle(1);
        assertEquals("null/null", mainStarted(splash));
        // No Ads log at all: a paid start never even loads an ad.
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
    }

    @Test
    public void adThatFailsGoesToMainAtOnceWithTheDeepLinksBoard() {
        InterstitialAd.answer = InterstitialAd.Answer.FAIL;
        LoadingActivity splash = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("slgt://open?board_type=B&board_index=3"))).get();
        // A failed load moves on with no idle at all, and the board here comes from the query
        // parameters of the VIEW URI.
        assertEquals("B/3", mainStarted(splash));
    }

    @Test
    public void adThatNeverAnswersTimesOutOnceAndIsLogged() {
        // what installing the app grants; Robolectric grants none by itself
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        InterstitialAd.answer = InterstitialAd.Answer.NONE;
        LoadingActivity splash = launch(new Intent()).get();
        // With no answer from the load, the splash is still waiting at 8 seconds and has moved on
        // by 9, with no board because the intent carries none.
        idle(8);
        assertNull(mainStarted(splash));
        idle(1);
        assertEquals("null/null", mainStarted(splash));
        idle(10);
        // Null here means nothing new started in the next 10 seconds, so the timeout leads to
        // MainActivity only once.
        assertNull(mainStarted(splash));
        // Firebase Analytics keeps the event in its local store while no Play services take it
        MainTest.await(() -> {
            String db = RuntimeEnvironment.getApplication().getDatabasePath("google_app_measurement_local.db").getPath();
            try (SQLiteDatabase store = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor events = store.rawQuery("SELECT entry FROM messages WHERE type = 0", null)) {
                while (events.moveToNext()) {
                    // Entries are blobs, so they are turned into a string byte for byte and
                    // searched for the event name.
                    if (new String(events.getBlob(0), java.nio.charset.StandardCharsets.ISO_8859_1).contains("ad_not_shown_due_to_timeout")) {
                        return true;
                    }
                }
            } catch (RuntimeException notYetWritten) {
            }
            return false;
        });
    }

    @Test
    public void subscriptionCheckCachesWhetherAdsAreRemoved() {
        // Each launch asks the billing stub and stores its answer; the second launch finds a
        // purchase of ad_remove_all_12 and turns the cached flag on.
        launch(new Intent());
        assertFalse(inApp());
        BillingClient.owned.add(new Purchase(List.of("ad_remove_all_12")));
        launch(new Intent());
        assertTrue(inApp());
    }

    @Test
    public void appStatusFollowsTheActivities() {
        // NONE keeps both splashes from moving on, so only these two activities are counted.
        InterstitialAd.answer = InterstitialAd.Answer.NONE;
        assertEquals(Application.AppStatus.BACKGROUND, Application.getAppStatus());
        // The first start counts as a return from the background and the second as plain
        // FOREGROUND, and the later resume takes mContext.
        ActivityController<LoadingActivity> first = launch(new Intent());
        assertEquals(Application.AppStatus.RETURNED_TO_FOREGROUND, Application.getAppStatus());
        ActivityController<LoadingActivity> second = launch(new Intent());
        assertEquals(Application.AppStatus.FOREGROUND, Application.getAppStatus());
        assertSame(second.get(), Application.mContext);
        // Once both have stopped the count is zero; the first pause leaves mContext alone because
        // it holds the second activity, and the second pause clears it.
        first.pause().stop();
        second.pause().stop();
        assertNull(Application.mContext);
        assertEquals(Application.AppStatus.BACKGROUND, Application.getAppStatus());
        // Starting again from zero counts as a new return to the foreground.
        first.start();
        assertEquals(Application.AppStatus.RETURNED_TO_FOREGROUND, Application.getAppStatus());
    }
}
