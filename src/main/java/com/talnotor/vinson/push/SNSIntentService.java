/*
 * Turns each forwarded push intent into a status-bar notification. It reads the "default" extra as
 * the message text. It then releases the wake lock taken by SNSBroadcastReceiver, whether or not a
 * notification was shown. Tapping the notification opens VinsonActivity.
 */
package com.talnotor.vinson.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnotor.logging.Logger;
import com.talnotor.vinson.ui.activities.VinsonActivity;

import nl.sbs.sbs6.utopia.R;

public class SNSIntentService extends IntentService
{
    public SNSIntentService()
    {
        super("SNSIntentService");
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        Logger.info("SNSIntentService", "Keys: " + (extras != null ? extras.keySet() : null) + " Content: "+ extras);
        String message = null;

        if (extras != null)
        {
            // With extras present, a missing "default" key gives an empty string rather than null,
            // so a notification is still posted, with empty text.
            message = extras.getString("default", "");
        }

        // The message stays null only when the intent has no extras, and then no notification
        // appears.
        if(message != null)
            showNotification(message);
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        SNSBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String msg)
    {
        Intent intent = new Intent(this, VinsonActivity.class);
        // Request code 0 and flags 0 mean the same PendingIntent is looked up for every
        // notification.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification.Builder b = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setContentText(msg);

        NotificationManager notManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1000 means each new message replaces the previous notification instead of
        // adding another.
        notManager.notify(1000, b.build());
    }

}
