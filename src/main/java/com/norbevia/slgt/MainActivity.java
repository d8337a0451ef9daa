/*
 * Shows one board's article titles and opens an article in a dialog, fetching everything through
 * JSON_POST on a single background thread. The board comes from the starting intent, and page one
 * is requested at once. When the intent also names an article, its detail is queued behind the
 * list request, so it runs after the list has loaded. Tapping a row takes the same ShowDetail
 * path, and its dialog can share the article. Every result returns to the UI thread through
 * runOnUiThread.
 */
package com.norbevia.slgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    private JSON_POST json_post;
    // JSON_POST의 HttpClient는 한 번에 요청 하나만 처리하므로 호출은 이 스레드에서 차례로
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String board_type;
    /**
     * Replaced on the UI thread when page one arrives; row positions index into it, so the adapter
     * and this array have to come from the same response.
     */
    private JSONArray items = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        json_post = new JSON_POST(this);
        board_type = getIntent().getStringExtra("board_type");
        String board_index = getIntent().getStringExtra("board_index");

        ListView listView = findViewById(R.id.list);
        listView.setOnItemClickListener((parent, view, position, id) ->
                ShowDetail(items.optJSONObject(position).optString("index")));

        // 글 목록 (1페이지)
        json_post.LoadDialog_start("불러오는 중...");
        // The single worker runs tasks in the order they are queued, so this list request finishes
        // before any detail or share request queued after it.
        worker.execute(() ->
        {
            JSONObject json = json_post.List(board_type, 1);
            // Stopped before the null check so that the loading dialog also closes when the
            // request fails, leaving the list empty.
            json_post.LoadDialog_stop();
            if (json == null) { return; }
            runOnUiThread(() ->
            {
                items = json.optJSONArray("list");
                ArrayList<String> titles = new ArrayList<>();
                for (int i = 0; i < items.length(); i++)
                {
                    titles.add(items.optJSONObject(i).optString("title"));
                }
                listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            });
        });

        // 푸시나 링크로 글 번호가 오면 그 글을 바로 보여준다
        if (!TextUtils.isEmpty(board_index))
        {
            ShowDetail(board_index);
        }
    }

    /**
     * Runs for both a tapped row and an index handed in by the intent, and uses the board_type
     * field read in onCreate.
     */
    private void ShowDetail(String index)
    {
        worker.execute(() ->
        {
            JSONObject detail = json_post.ListDetail(board_type, index);
            if (detail == null) { return; }
            runOnUiThread(() ->
            {
                // The answer can arrive after the user has left, and then no dialog is built on
                // the finishing activity.
                if (isFinishing()) { return; }
                new AlertDialog.Builder(this)
                        .setTitle(detail.optString("title"))
                        .setMessage(detail.optString("content"))
                        .setPositiveButton("공유", (dialog, which) -> Share(index, detail))
                        .setNegativeButton("닫기", null)
                        .show();
            });
        });
    }

    private void Share(String index, JSONObject detail)
    {
        // The share count is posted on the worker and not waited for; the chooser opens at once,
        // with the title as subject and the title and body as text.
        worker.execute(() -> json_post.Share(board_type, index));

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, detail.optString("title"));
        send.putExtra(Intent.EXTRA_TEXT, detail.optString("title") + "\n\n" + detail.optString("content"));
        startActivity(Intent.createChooser(send, "공유"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // shutdown still lets requests already queued run but takes no new ones.
        worker.shutdown();
    }
}
