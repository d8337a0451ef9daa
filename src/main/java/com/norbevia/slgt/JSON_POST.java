/*
 * Wraps one shared Apache HttpClient for form-encoded POSTs to the server's PHP endpoints and
 * manages the loading and error dialogs of one Activity. Each request method builds UTF-8 form
 * fields, sets 50-second timeouts on the client's shared parameters, and executes synchronously;
 * all but Share parse the whole body as a JSONObject. On any exception those methods log it, queue
 * the network error alert through TimeoutDialog and return null, so callers must null-check.
 * Because execute blocks the calling thread, the dialog work in TimeoutDialog and LoadDialog_stop
 * is posted through mHandler.
 */
package com.norbevia.slgt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSON_POST {

    Activity mActivity;

    public String base_url;
    public String domain_url;

    HttpClient client;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the constructor must run on
     * a thread with a Looper, normally the UI thread, and every post lands there.
     */
    private Handler mHandler = new Handler();
    /**
     * Held between LoadDialog_start and LoadDialog_stop; null means no dialog was built yet or the
     * last one was dismissed.
     */
    private ProgressDialog mProgressDialog;


    public JSON_POST(Activity ctx)
    {
        this.mActivity = ctx;

        // A single client serves every request, so its parameter object is shared by all calls
        // too.
        client = new DefaultHttpClient();

        // -Dslgt.domain_url points the calls at another server (the stand-in on this machine)
        domain_url = System.getProperty("slgt.domain_url", "http://health-app.example/slgt/");
        // Every endpoint is resolved against base_url, e.g. base_url + "list.php" gives domain_url
        // followed by "app/list.php".
        base_url = domain_url + "app/";

    }

    /**
     * Reports a shared board entry without returning anything: the response body is consumed and
     * dropped, and any exception is swallowed with no log and no alert.
     */
    public void Share (String cate, String indexs)
    {
        String url = base_url+"share_send.php";
        try{

            HttpPost httppost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type",cate));
            nameValuePairs.add(new BasicNameValuePair("board_index",indexs));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            int timeoutConnection = 50000;

            // getParams returns the client's own parameter object, so these values persist on the
            // shared client; 50000 ms is 50 seconds for connecting and for waiting on data.
            HttpParams httpParameters = client.getParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 50000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // consumeContent releases the response so the connection is free for the next request
            // on this client.
            client.execute(httppost).getEntity().consumeContent();

        }catch(Exception e){}
    }


    /**
     * Fetches one page of a category listing; page goes out as its decimal string, e.g. 3 is sent
     * as "3".
     */
    public JSONObject List (String cate, int page)
    {
        String url = base_url+"list.php";
        try {

            HttpPost httppost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type",cate));
            nameValuePairs.add(new BasicNameValuePair("page",String.valueOf(page)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            int timeoutConnection = 50000;

            HttpParams httpParameters = client.getParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 50000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpResponse response = client.execute(httppost);

            HttpEntity entity = response.getEntity();
            // EntityUtils.toString reads the full body; a body that is not a JSON object makes the
            // constructor throw, which is handled exactly like a network failure.
            JSONObject json = new JSONObject(EntityUtils.toString(entity));

            return json;

        }catch(Exception e){
            Log.i("JSON_POST", "Exception : "+e.getMessage());
            TimeoutDialog();
            return null;
        }
    }

    /**
     * Same request shape as List, but sends the entry index and the device's ANDROID_ID as
     * device_id alongside the category.
     */
    public JSONObject ListDetail (String cate, String num)
    {
        String url = base_url+"list_detail.php";
        try {

            HttpPost httppost = new HttpPost(url);

            // Reading ANDROID_ID goes through the Activity's ContentResolver, so mActivity must be
            // set.
            String androidID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("type",cate));
            nameValuePairs.add(new BasicNameValuePair("index",num));
            nameValuePairs.add(new BasicNameValuePair("device_id",androidID));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            int timeoutConnection = 50000;

            HttpParams httpParameters = client.getParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 50000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpResponse response = client.execute(httppost);

            HttpEntity entity = response.getEntity();
            JSONObject json = new JSONObject(EntityUtils.toString(entity));

            return json;


        }catch(Exception e){
            Log.i("JSON_POST", "Exception : "+e.getMessage());
            TimeoutDialog();
            return null;
        }
    }

    /**
     * Posts an empty form; this endpoint receives no parameters.
     */
    public JSONObject RecommendAppList ()
    {
        String url = base_url+"recommend_app_list2.php";
        try {

            HttpPost httppost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            int timeoutConnection = 50000;

            HttpParams httpParameters = client.getParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 50000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpResponse response = client.execute(httppost);

            HttpEntity entity = response.getEntity();
            JSONObject json = new JSONObject(EntityUtils.toString(entity));

            return json;

        }catch(Exception e){
            Log.i("JSON_POST", "Exception : "+e.getMessage());
            TimeoutDialog();
            return null;
        }
    }

    /**
     * The two arguments are posted under the keys word and prayer, not type and index as in
     * ListDetail.
     */
    public JSONObject NoViewCount (String cate, String num)
    {
        String url = base_url+"noview_count.php";
        try {

            HttpPost httppost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("word",cate));
            nameValuePairs.add(new BasicNameValuePair("prayer",num));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            int timeoutConnection = 50000;

            HttpParams httpParameters = client.getParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 50000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpResponse response = client.execute(httppost);

            HttpEntity entity = response.getEntity();
            JSONObject json = new JSONObject(EntityUtils.toString(entity));

            return json;


        }catch(Exception e){
            Log.i("JSON_POST", "Exception : "+e.getMessage());
            TimeoutDialog();
            return null;
        }
    }

    /**
     * Shows the network error alert on mHandler's thread, so it can be called from the thread that
     * ran the failed request; both branches skip the alert when the Activity is already finishing.
     */
    public void TimeoutDialog()
    {
        // With the progress dialog still up the alert waits 250 ms, so a LoadDialog_stop posted
        // within that time runs before the alert appears.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            // 로딩 다이얼로그가 떠 있으면 0.25초 후에 표시
            mHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    // 화면이 종료 중이면 무시처리
                    if(mActivity.isFinishing()){ return; }
                        String message = "네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.";
                        // THEME_HOLO_LIGHT fixes the alert style regardless of the Activity theme;
                        // the positive button has no listener and only closes the alert.
                        new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT)
                                .setMessage(message)
                                .setPositiveButton("확인",null)
                                .show();
                }
            }, 250);//0.25초후
        }
        else
        {
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    // 화면이 종료 중이면 무시처리
                    if(mActivity.isFinishing()){ return; }
                    String message = "네크워크 상황이 좋지 않습니다.\n잠시후 다시 시도해 주세요.";
                    new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT)
                            .setMessage(message)
                            .setPositiveButton("확인",null)
                            .show();
                }
            });
        }
    }

    /**
     * Reuses an existing dialog so repeated calls never stack dialogs; msg is only applied when
     * the dialog is first built, so a different msg is ignored until LoadDialog_stop clears the
     * field. This touches the dialog directly, not through mHandler.
     */
    public void LoadDialog_start(String msg)
    {
        if(mProgressDialog == null)
        {
            // ContextThemeWrapper applies the Holo light dialog theme to the dialog alone, leaving
            // the Activity theme unchanged.
            mProgressDialog = new ProgressDialog(new ContextThemeWrapper(this.mActivity, android.R.style.Theme_Holo_Light_Dialog));
            mProgressDialog.setMessage(msg);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // 화면이 종료 중이면 무시처리
            if(mActivity.isFinishing()){ return; }
            mProgressDialog.show();
        }
        else
        {
            // 화면이 종료 중이면 무시처리
            if(mActivity.isFinishing()){ return; }
            mProgressDialog.show();
        }
    }

    /**
     * Posts the dismissal through mHandler so a request thread can call it; clearing the field
     * makes the next LoadDialog_start build a new dialog with its new message.
     */
    public void LoadDialog_stop()
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
                catch(Exception e)
                {
                    // If dismiss throws, the field is not cleared and the same dialog object is
                    // reused by the next LoadDialog_start.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A null dialog and a hidden one both count as not loading.
     */
    public boolean isLoadDialog()
    {
        if(mProgressDialog == null)
        {
            return false;
        }
        else
        {
            return mProgressDialog.isShowing();
        }
    }

}
