/*
 * Turns an alarm broadcast into a status-bar notification whose tap opens FacionAndroidActivity:
 * onReceive builds the launch intent, wraps it in a PendingIntent and posts the result through the
 * system NotificationManager.
 */
package com.solnofen.facion.gui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the weekly reminder that FacionUtils.scheduleReminder sets and posts the notification
 * that FacionAndroidActivity cancels when it starts.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, FacionAndroidActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, open, 0);
        // Auto-cancel removes the notification as soon as the user taps it.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_message))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means a later reminder replaces one still showing instead of adding a second.
        manager.notify(848769, notification);
    }
}
