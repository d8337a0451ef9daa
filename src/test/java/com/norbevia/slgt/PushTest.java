/*
 * Robolectric tests of the push path: FirebaseMessagingService.onMessageReceived is driven
 * directly with built RemoteMessages, and the tests check the notification it posts, the
 * FirebaseDialogActivity popup it starts, and where that popup leads. When an activity is in front
 * the popup is started from it with backgroud "N"; with the app in the background it comes from
 * the application with FLAG_ACTIVITY_NEW_TASK and "Y". Messages arrive URL-encoded in EUC-KR and
 * are expected decoded in both the notification and the popup.
 */
package com.norbevia.slgt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String TEXT = "물을 자주 드세요";

    /**
     * Arguments are key, value pairs, so their count must be even.
     */
    private static void push(String... data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("slgt@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // A fresh service is set up for every push, and the tests check its effects right after
        // the call returns, without running the looper.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(message.build());
    }

    private static void push() throws Exception {
        // The text is sent EUC-KR and URL-encoded, and the assertions expect TEXT back in plain
        // form.
        push("message", URLEncoder.encode(TEXT, "EUC-KR"), "board_type", "A", "board_index", "7");
    }

    private static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void assertOpens(Class<?> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals("A", intent.getStringExtra("board_type"));
        assertEquals("7", intent.getStringExtra("board_index"));
    }

    @Test
    public void pushNotifiesAndOpensThePopupOverTheActivityInFront() throws Exception {
        // NONE keeps the splash from moving on, so it is still the activity in front when the push
        // arrives.
        InterstitialAd.answer = InterstitialAd.Answer.NONE;
        LoadingActivity front = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        push();

        Notification notification = notifications().get(0);
        assertEquals("slgt_Noti", notification.getChannelId());
        assertEquals(front.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(TEXT, notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification goes straight to MainActivity with the same board, without the
        // popup.
        assertOpens(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());

        Intent popup = shadowOf(front).getNextStartedActivity();
        assertOpens(FirebaseDialogActivity.class, popup);
        assertEquals(TEXT, popup.getStringExtra("msg"));
        assertEquals(front.getString(R.string.app_name), popup.getCharSequenceExtra("title").toString());
        // "N" because an activity of the app was in front.
        assertEquals("N", popup.getStringExtra("backgroud"));
    }

    @Test
    public void pushWhileTheUserIsInAnotherAppOpensThePopupAsANewTask() throws Exception {
        InterstitialAd.answer = InterstitialAd.Answer.NONE;
        // Pausing and stopping the only activity brings the start count to zero, so the app counts
        // as in the background.
        Robolectric.buildActivity(LoadingActivity.class).setup().pause().stop();
        assertTrue(FirebaseMessagingService.isApplicationInBackground(RuntimeEnvironment.getApplication()));
        push();
        // With no activity in front the popup is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertOpens(FirebaseDialogActivity.class, popup);
        assertEquals("Y", popup.getStringExtra("backgroud"));
        assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void typeBOnlyNotifiesAndAnEmptyMessageDoesNothing() throws Exception {
        // An empty message posts no notification.
        push("message", "", "board_type", "A");
        assertTrue(notifications().isEmpty());
        // push_type B posts a notification but starts no popup.
        push("message", "tip", "push_type", "B");
        assertEquals(1, notifications().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aSecondPushClosesTheOpenPopupAndThePopupOpensTheArticle() throws Exception {
        // Both runs build the same popup; only 보기's target differs ("N" opens MainActivity, "Y"
        // goes through LoadingActivity), and each click finishes the popup.
        for (String background : new String[] {"N", "Y"}) {
            Intent sent = new Intent().putExtra("msg", TEXT).putExtra("board_type", "A").putExtra("board_index", "7").putExtra("backgroud", background);
            FirebaseDialogActivity popup = Robolectric.buildActivity(FirebaseDialogActivity.class, sent).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(TEXT, shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertOpens(background.equals("N") ? MainActivity.class : LoadingActivity.class, shadowOf(popup).getNextStartedActivity());
            assertTrue(popup.isFinishing());
        }
        // A popup left open is finished by the next push.
        FirebaseDialogActivity open = Robolectric.buildActivity(FirebaseDialogActivity.class).setup().get();
        push();
        assertTrue(open.isFinishing());
    }
}
