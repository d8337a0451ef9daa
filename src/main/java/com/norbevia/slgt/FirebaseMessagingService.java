/*
 * Receives push data messages and turns each one into a tray notification and, unless push_type is
 * "B", a popup FirebaseDialogActivity. onMessageReceived reads message, board_type and
 * board_index, hands them to Noti, closes any dialog already open, then picks how to launch the
 * new dialog from the shared Application state. While the app is in front the dialog is started
 * through Application.mContext; otherwise it is started from the service as a fresh task. Both
 * paths carry the same board fields so the next screen can open the referenced board entry.
 */
package com.norbevia.slgt;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {
            // Clearing every notification first leaves only the newest push in the tray, since
            // Noti also posts under one fixed tag and id.
            NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();

            Log.i("---------", "onMessageReceived");

            // 예외 처리 및 기본값 설정
            String msg = remoteMessage.getData().containsKey("message") ? remoteMessage.getData().get("message") : "";
            // Missing keys become empty strings, so the isEmpty check below never sees null; empty
            // board fields are still forwarded as they are.
            String board_type = remoteMessage.getData().containsKey("board_type") ? remoteMessage.getData().get("board_type") : "";
            String board_index = remoteMessage.getData().containsKey("board_index") ? remoteMessage.getData().get("board_index") : "";

            // A push without message text shows no notification and no dialog, and an open dialog
            // stays open, though the tray was already cleared above.
            if (msg.isEmpty())
            {
                Log.e("FirebaseMessagingServic", "Received message is empty or null.");
                return;
            }

            // 메시지 알림 표시
            Noti(getText(R.string.app_name).toString(),
                    URLDecoder.decode(remoteMessage.getData().get("message").toString(), "EUC-KR"),
                    board_type,
                    board_index);

            // 이전에 열린 다이얼로그 종료
            if (FirebaseDialogActivity.mContext != null)
            {
                ((FirebaseDialogActivity) FirebaseDialogActivity.mContext).finish();
            }

            // 푸시 타입 처리
            if (!remoteMessage.getData().containsKey("push_type") ||
                    !remoteMessage.getData().get("push_type").equals("B"))
            {

                // 앱이 백그라운드 상태가 아니고 Application.mContext가 null이 아닌 경우
                if (!isApplicationInBackground(this) && Application.mContext != null)
                {
                    if (Application.mContext != null)
                    {
                        // Foreground path: the intent is started from the application-wide context
                        // and is marked with backgroud "N".
                        Intent popup = new Intent(Application.mContext, FirebaseDialogActivity.class);
                        popup.putExtra("title", getText(R.string.app_name));
                        // URLDecoder reads the text as percent-encoded EUC-KR, so "%20" and "+"
                        // both become a space; the notification body is decoded the same way, so
                        // both show identical text.
                        popup.putExtra("msg", URLDecoder.decode(msg, "EUC-KR"));
                        popup.putExtra("board_type", board_type);
                        popup.putExtra("board_index", board_index);
                        popup.putExtra("backgroud", "N");

                        Application.mContext.startActivity(popup);
                    }
                    else
                    {
                        // mContext가 null일 경우 로그로 기록
                        Log.e("FirebaseMessagingServic", "Application.mContext is null. Cannot start activity.");
                    }
                }

                // 앱이 백그라운드 상태인 경우
                else
                {
                    // Reached when the app is in the background, and also when it is in front but
                    // Application.mContext is null. The service itself starts this activity, so
                    // NEW_TASK is required, and CLEAR_TASK leaves the dialog alone in its task.
                    Intent popup = new Intent();
                    popup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    ComponentName cn = new ComponentName("com.norbevia.slgt", "com.norbevia.slgt.FirebaseDialogActivity");
                    popup.setComponent(cn);

                    popup.putExtra("title", getText(R.string.app_name));
                    popup.putExtra("msg", URLDecoder.decode(msg, "EUC-KR"));
                    popup.putExtra("board_type", board_type);
                    popup.putExtra("board_index", board_index);
                    popup.putExtra("backgroud", "Y");

                    startActivity(popup);
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Decoding for the notification runs first, so a rejected charset means neither the
            // notification nor the dialog appears.
            e.printStackTrace();
        }
    }

    // 앱이 백그라운드 상태인지 확인
    public static boolean isApplicationInBackground(Context context)
    {
        // Android 5.0부터 getRunningTasks는 자기 앱의 태스크만 주므로, 시작된 액티비티가 없는지로 판단
        return Application.getAppStatus() == Application.AppStatus.BACKGROUND;
    }

    /**
     * Builds and posts the tray notification; tapping it opens MainActivity with board_type and
     * board_index as extras.
     */
    public void Noti(String title, String body, String board_type, String board_index)
    {
        Intent intent = new Intent();
        intent.setClassName("com.norbevia.slgt", "com.norbevia.slgt.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("board_type", board_type);
        intent.putExtra("board_index", board_index);

        int noti_id =(int) (Math.random() * 100)+1;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                .addLine(body);

        // On Android 8.0+ a notification only shows if its channel exists, so the channel is
        // registered on every call; registering an existing ID again keeps the settings the user
        // changed.
        String channelID = "slgt_Noti";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = "오늘의건강상식";
            NotificationChannel channel = NotificationChannelHelper.createChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setLightColor(Color.BLUE);
            channel.enableLights(true);
            channel.setShowBadge(true);

            notificationManager.createNotificationChannel(channel);
        }

        @SuppressLint("WrongConstant") NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setVibrate(new long[] { 0, 100 })
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLights(Color.BLUE, 3000, 3000)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher_s)
                .setStyle(style)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentText(body);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous PendingIntent, so a tap
        // always carries the latest board fields; FLAG_IMMUTABLE is required from Android 12.
        int flag = PendingIntent.FLAG_CANCEL_CURRENT  | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flag);
        notificationBuilder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationBuilder.setChannelId(channelID);   //oreo를 위한 채널 아이디 부여
        }

        // The fixed tag and id 1001 make each push replace the previous notification instead of
        // stacking.
        notificationManager.notify(channelID, 1001, notificationBuilder.build());
    }

}
