/*
 * Tracks, for the whole process, which activity is resumed and whether any activity is started,
 * through lifecycle callbacks registered in onCreate. The callbacks write two static fields that
 * other classes read: mContext, the activity now resumed, and mAppStatus, derived from a count of
 * started activities. Starts and stops come in pairs, so the count falls back to zero only once
 * every started activity has stopped.
 */
package com.norbevia.slgt;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Application extends android.app.Application {

    public enum AppStatus { BACKGROUND, RETURNED_TO_FOREGROUND, FOREGROUND }

    // 앞에 떠 있는 액티비티 (없으면 null)
    public static Context mContext;
    /**
     * Null until onCreate runs; after that it is only ever set from the callbacks below.
     */
    private static AppStatus mAppStatus;

    public static AppStatus getAppStatus()
    {
        return mAppStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mContext = null;
        mAppStatus = AppStatus.BACKGROUND;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            // Android starts the next activity before it stops the previous one, so opening a
            // second screen takes the count from 1 to 2 and gives FOREGROUND, with no BACKGROUND
            // in between.
            private int running = 0; // 시작된 액티비티 수

            @Override
            public void onActivityStarted(Activity activity)
            {
                // 백그라운드에서 처음 시작된 액티비티면 복귀, 그 다음부터는 포그라운드
                mAppStatus = ++running == 1 ? AppStatus.RETURNED_TO_FOREGROUND : AppStatus.FOREGROUND;
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                // Only the last stop sets BACKGROUND; a stop that leaves other activities started
                // keeps whatever status the last start set.
                if (--running == 0)
                {
                    mAppStatus = AppStatus.BACKGROUND;
                }
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                mContext = activity;
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                // Pausing an activity that is no longer the current one must not clear the newer
                // one already stored here.
                if (mContext == activity)
                {
                    mContext = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
