package com.fenlatix.mylove;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Receives the milestone alarm set by MLNotificationManager.scheduleAlarm, shows its "title" and
 * "message" as a notification and moves the alarm on to the next milestone.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.createNotificationChannel(context);

        // A tap opens the main screen, which shows the day's dialog.
        Intent mainIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notificationChannel")
                .setSmallIcon(android.R.drawable.btn_star_big_on)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(0, builder.build());

        MLNotificationManager.scheduleLocalNotifications(context);
    }
}
