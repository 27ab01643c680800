/*
 * Relays a notification tap into the app: starts LayaActivity in a new task and copies the "open"
 * string extra unchanged, null when absent.
 */
package com.valtavik.gamemania.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtavik.gamemania.LayaActivity;

/**
 * Receives the tap on a notification posted by NotificationUtils and opens the app with its
 * "open" data.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, LayaActivity.class);
        // A receiver's context is not an activity, so starting one needs FLAG_ACTIVITY_NEW_TASK.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("open", intent.getStringExtra("open"));
        context.startActivity(open);
    }
}
