/*
 * Robolectric tests of MainActivity and JSON_POST against WebServer, a local HTTP server started
 * fresh for each test and handed to the app through the slgt.domain_url system property.
 * JSON_POST's requests run off the main thread, so await() alternates between running the main
 * looper and sleeping until a condition holds, and fails after ten seconds. The expected titles,
 * texts and counts follow from the server's data file and the answers it computes from each
 * request.
 */
package com.norbevia.slgt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private WebServer server;

    @Before
    public void startServer() throws Exception {
        server = new WebServer();
        System.setProperty("slgt.domain_url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for JSON_POST's calls off the main thread. */
    static void await(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds returns without
        // touching the looper.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the runOnUiThread posts from the worker, which is what makes adapters and
            // dialogs appear.
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The article's dialog (the latest one that is not JSON_POST's progress dialog). */
    private static AlertDialog article() {
        // A ProgressDialog is itself an AlertDialog, so while the list loads the loading dialog
        // can be the latest one, and the wait has to go past it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static MainActivity open(String board_index) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("board_type", "A").putExtra("board_index", board_index)).setup().get();
    }

    @Test
    public void listsTheBoardAndShowsTheArticleItWasSent() {
        MainActivity main = open("7");
        ListView list = main.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        // The server pages by ten, so page one fills the adapter with 10 titles.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("웃음", list.getAdapter().getItem(0));
        AlertDialog dialog = article();
        assertEquals("손 씻기", shadowOf(dialog).getTitle());
        assertEquals("비누로 30초 이상 씻으세요.", shadowOf(dialog).getMessage());
    }

    @Test
    public void shareCountsAndSendsTheArticle() {
        MainActivity main = open("12");
        // The positive button is 공유: it queues the share post and opens the chooser at once, so
        // the chooser is checked first and the server's count is awaited afterwards.
        article().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("걷기", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Comparing from the constant side copes with a missing key (null) while the post is still
        // in flight.
        await(() -> Integer.valueOf(1).equals(server.shares.get(12)));
    }

    @Test
    public void jsonPostCallsAreAnsweredFromTheirArguments() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        JSON_POST post = new JSON_POST(activity);
        // Page 2 begins ten articles after page 1, newest first, and here holds a single article.
        assertEquals(14, post.List("A", 1).getJSONArray("list").getJSONObject(0).getInt("index"));
        assertEquals("[{\"index\":1,\"title\":\"물은 하루 여덟 잔\"}]", post.List("A", 2).getJSONArray("list").toString());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        // The first read from device1 counts it; a repeat from the same device still gives 1, and
        // only a change of ANDROID_ID raises the count to 2.
        post.ListDetail("A", "5");
        assertEquals(1, post.ListDetail("A", "5").getInt("view_count"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device2");
        assertEquals(2, post.ListDetail("A", "5").getInt("view_count"));

        assertEquals("오늘의명언", post.RecommendAppList().getJSONArray("list").getJSONObject(0).getString("name"));
        assertEquals(4, post.NoViewCount("A", "9").getInt("count"));

        // Once the server is stopped, List gives null instead of throwing.
        server.stop();
        assertNull(post.List("A", 1));
        // The network-error dialog is posted to the main looper, so it appears only after this
        // idle.
        shadowOf(getMainLooper()).idle();
        assertEquals("네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
