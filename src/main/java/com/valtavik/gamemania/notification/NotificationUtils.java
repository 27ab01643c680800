/*
 * Builds and posts a notification from the extras of an intent. Tapping it sends a broadcast to
 * NotificationReceiver carrying the "open" extra. One id serves as the PendingIntent request code,
 * the channel id and the notification id, so reusing an id replaces the earlier notification.
 */
package com.valtavik.gamemania.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.valtavik.gamemania.R;

public class NotificationUtils {

    public static void sendNotification(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing key falls back to placeholder text. A missing id becomes 1, so all such
        // notifications share one slot.
        int id = bundle.getInt("id", 1);
        String title = bundle.getString("title", "title");
        String text = bundle.getString("text", "text");
        String ticker = bundle.getString("ticker", "ticker");
        String subText = bundle.getString("subText", "subText");

        Intent in = new Intent(context, NotificationReceiver.class);
        in.putExtra("open", bundle.getString("open"));

        // The request code keeps PendingIntents with different ids apart. FLAG_UPDATE_CURRENT
        // swaps the "open" extra into an existing PendingIntent with the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, each id gets its own low-importance channel, named after PushService.
        // Creating a channel that already exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //渠道必须加
            NotificationChannel channel = new NotificationChannel(String.valueOf(id),
                    PushService.class.getName(), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }

        // The package name given here as the channel is replaced by setChannelId further down, so
        // the channel always matches the one created above.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getPackageName());
        mBuilder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOngoing(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                //全局可见，包含敏感信息
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setFullScreenIntent(null, true)
                .setSubText(subText)
                .setChannelId(String.valueOf(id))
                .setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = mBuilder.build();

        // Posting again under the same id replaces the visible notification instead of adding a
        // new one.
        mNotificationManager.notify(id, notification);
    }
}
