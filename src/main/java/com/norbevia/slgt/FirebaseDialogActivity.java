/*
 * Shows a push message in a dialog inside an activity of its own, taking the title, the text and
 * the board from the starting intent. Its static mContext points at the open popup so that it can
 * be closed from elsewhere, and any dismissal of the dialog finishes the activity.
 */
package com.norbevia.slgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

// 푸시 팝업: 새 푸시가 오면 FirebaseMessagingService가 mContext로 닫는다
public class FirebaseDialogActivity extends Activity {

    public static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;

        Intent intent = getIntent();
        // The 보기 button reads the extra spelled "backgroud": only "Y" goes through
        // LoadingActivity, and any other value or none opens MainActivity.
        new AlertDialog.Builder(this)
                .setTitle(intent.getCharSequenceExtra("title"))
                .setMessage(intent.getStringExtra("msg"))
                .setPositiveButton("보기", (dialog, which) ->
                {
                    // 앱이 앞에 있으면 바로 본문으로, 아니면 처음 실행처럼 로딩부터
                    Intent open = new Intent(this, "Y".equals(intent.getStringExtra("backgroud")) ? LoadingActivity.class : MainActivity.class);
                    open.putExtra("board_type", intent.getStringExtra("board_type"));
                    open.putExtra("board_index", intent.getStringExtra("board_index"));
                    startActivity(open);
                })
                .setNegativeButton("닫기", null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A newer popup may already have replaced mContext, so it is cleared only while it still
        // points here.
        if (mContext == this)
        {
            mContext = null;
        }
    }
}
