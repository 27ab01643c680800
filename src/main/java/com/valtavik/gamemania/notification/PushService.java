/*
 * A background service that polls a push endpoint every five minutes on its own thread. Each poll
 * sends the ids already shown today, shows every notification the server returns, and records each
 * id with a timestamp in the "notification" preferences under "rendData". After the first poll of
 * a thread, polling only happens while the app's process is reported as not running. A receiver
 * registered in onCreate also posts a notification straight from any SEND_NOTIFICATION broadcast
 * whose sender holds the package's permission.
 */
package com.valtavik.gamemania.notification;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.valtavik.gamemania.action.GameAction;
import com.valtavik.gamemania.utils.OkHttpUtils;
import com.valtavik.gamemania.utils.SystemUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知服务,定时向服务器拉取推送并显示
 */
public class PushService extends Service implements Runnable {

    public static final String ACTION = "com.gamemania.push.server";
    private static final String REND_DATA = "rendData";
    private static final String TIMER = "timer";
    private static final String TAG = PushService.class.getSimpleName();
    private Thread thread;
    /**
     * Forces one poll each time a thread starts, whether or not the app is running. It is reset
     * only when a new thread is created.
     */
    private boolean postedOnce;
    private AlarmManager alarmManager;
    private SharedPreferences sp;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case GameAction.SEND_NOTIFICATION:
                    Log.i(PushService.TAG, "sendNotification");
                    NotificationUtils.sendNotification(PushService.this, intent);
                    break;
            }

        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        sp = getSharedPreferences("notification", Context.MODE_PRIVATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(GameAction.SEND_NOTIFICATION);
        // Broadcasts are delivered only from senders holding the package-specific
        // SEND_NOTIFICATION permission.
        registerReceiver(receiver, filter, getPackageName() + ".permission.SEND_NOTIFICATION", null);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps at most one polling thread. Start commands that arrive while it is alive do
        // nothing.
        if (thread == null || !thread.isAlive()) {
            postedOnce = false;
            thread = new Thread(this);
            thread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // For example, the first pass always posts. Five minutes later it posts again only
                // if isLoop reports the app as not running.
                if (!postedOnce || isLoop()) {
                    postedOnce = true;
                    post();
                }
                // 300000 ms is five minutes. The sleep runs on every pass, posted or not.
                Thread.sleep(300000);
            }
        } catch (InterruptedException e) {
            // The interrupt sent by onDestroy lands here and ends the loop.
            e.printStackTrace();
        }
    }

    private boolean isLoop() {
        // True when SystemUtils reports no running process for this app's own package name.
        return !SystemUtils.isProcessRunning(getApplicationContext(), getApplicationContext().getPackageName());
    }

    public String post() {
        // The set returned by getStringSet must not be modified, so it is copied first. Each entry
        // is a JSON string such as {"id":"12","timer":<ms>}.
        Set<String> sets = new HashSet<String>(sp.getStringSet(REND_DATA, new HashSet<String>()));
        String path = "https://push.example/slots/api/notification";
        Log.i(TAG, "post Notification [URL='" + path + "']");
        try {
            long current = System.currentTimeMillis();
            for (Iterator<String> iterator = sets.iterator(); iterator.hasNext(); ) {
                JSONObject key = new JSONObject(iterator.next());
                long timer = key.getLong(TIMER);
                // Entries from a different calendar day are dropped. An entry stamped 23:59 is
                // cleared by a poll at 00:01, so that id is reported as unseen again.
                if (!DateUtils.isSameDay(new Date(timer), new Date(current))) {
                    Log.i(TAG, "clears");
                    iterator.remove();
                }
            }

            Request.Builder builder = new Request.Builder();
            builder.url(path);
            // The ids are joined with commas, for example "12,15". An empty set sends an empty
            // string.
            String[] keys = sets.toArray(new String[0]);
            String[] ids = new String[keys.length];

            for (int i = 0; i < keys.length; i++) {
                JSONObject key = new JSONObject(keys[i]);
                ids[i] = key.getString("id");
            }

            FormBody.Builder params = new FormBody.Builder();
            params.add("id", StringUtils.join(ids, ","));
            RequestBody body = params.build();
            builder.post(body);
            // A blocking call, which is why it runs on the polling thread.
            Response response = OkHttpUtils.getRequest(builder.build());
            if (response.code() == 200) {
                String str = new String(response.body().bytes());
                Log.i(TAG, str);
                JSONObject json = new JSONObject(str);
                JSONArray datas = json.getJSONArray("data");
                SharedPreferences.Editor edit = sp.edit();
                try {
                    for (int j = 0; j < datas.length(); j++) {
                        JSONObject data = datas.getJSONObject(j);
                        JSONObject put = new JSONObject();
                        put.put("id", data.getString("id"));
                        put.put(TIMER, System.currentTimeMillis());
                        // Each id is recorded before its notification is shown. An item whose
                        // fields fail to parse in sendNotification is still stored as seen, and
                        // the loop stops there.
                        sets.add(put.toString());
                        sendNotification(data.toString());
                    }
                } finally {
                    // Runs in finally, so ids recorded before a failure are kept, along with the
                    // day-based pruning done above.
                    edit.putStringSet(REND_DATA, sets);
                    edit.apply();
                }
            } else {
                // On a non-200 status nothing is written back, so the pruning from this pass is
                // not saved either.
                response.close();
                Log.i(TAG, "请求失败=" + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Every listed field must be present, and "id" must be an integer. Otherwise a JSONException
     * propagates to post().
     */
    public void sendNotification(String str) throws JSONException {
        Log.i(TAG, str);
        JSONObject data = new JSONObject(str);
        Intent intent = new Intent();
        intent.putExtra("id", data.getInt("id"));
        intent.putExtra("title", data.getString("title"));
        intent.putExtra("text", data.getString("text"));
        intent.putExtra("ticker", data.getString("ticker"));
        intent.putExtra("subText", data.getString("subText"));
        intent.putExtra("open", data.getJSONObject("open").toString());
        NotificationUtils.sendNotification(this, intent);
    }

    /**
     * The receiver is unregistered, then the thread is interrupted. The interrupt stops the loop
     * at its next sleep.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        if (thread != null) {
            thread.interrupt();
        }
    }
}
