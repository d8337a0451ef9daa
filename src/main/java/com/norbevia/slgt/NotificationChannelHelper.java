/*
 * Creates notification channels for Android 8.0 and later; the private constructor prevents
 * instances.
 */
package com.norbevia.slgt;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

final class NotificationChannelHelper {
    private NotificationChannelHelper() {
        // no instances
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    static NotificationChannel createChannel(String channelID, CharSequence channelName, int importance) {
        return new NotificationChannel(channelID, channelName, importance);
    }
}
