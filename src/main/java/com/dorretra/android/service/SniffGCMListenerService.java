/*
 * Turns each incoming GCM data message into an optional system notification and a local
 * NEW_MESSAGE broadcast. onMessageReceived reads the message fields from the bundle, calls
 * sendNotification while the user_notif preference is true, then broadcasts. sendNotification
 * picks the target screen from msg_type, wraps it in a PendingIntent and posts it under a fixed
 * id, and getTitle chooses the title from event_type. Any exception is swallowed, and if it
 * happens inside sendNotification the broadcast is skipped too.
 */
package com.dorretra.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.dorretra.android.R;
import com.dorretra.android.ui.EventDetailActivity;
import com.dorretra.android.ui.EventPollDetailActivity;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.Util;

public class SniffGCMListenerService extends GcmListenerService {

    protected SQLiteDatabase mSqLite;
    private boolean mIsDbOpen = false;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        try {

            Debug.i("Got message from gcm " + data.getString("message"));

            // Bundle.getString returns null for absent keys; a missing msg_type or event_type
            // makes sendNotification throw, which the catch below absorbs.
            String message = data.getString("message");
            String eventType = data.getString("event_type");
            String eventId = data.getString("event_id");
            String optionId = data.getString("event_option_id");
            String msgType = data.getString("msg_type");
            String type = data.getString("type");

            Debug.i("Message " + message + " " + msgType + " " + eventId + " " + optionId);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Notifications stay on unless false has been stored under user_notif.
            if (prefs.getBoolean("user_notif", true)) {
                sendNotification(msgType, eventType, type, eventId, optionId, message);
            }

            // Sent whether or not a notification was shown, so listeners learn of every message
            // that got this far.
            Intent newMessage = new Intent("com.dorretra.android.NEW_MESSAGE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(newMessage);

        } catch (Exception ex) {

        }
    }

    /**
     * Create and show a notification that opens the event screen for the received GCM message.
     */
    private void sendNotification(String msgType, String eventType, String eventCat,
                                  String eventId, String optionId, String message) {

        Intent intent;

        // msg_type "1" opens the event detail with option id and message; any other value opens
        // the poll detail with the type field instead.
        if (msgType.equals("1")) {

            intent = new Intent(this, EventDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra(Util.getIntentName("eventid"), eventId);
            intent.putExtra(Util.getIntentName("optionid"), optionId);
            intent.putExtra(Util.getIntentName("message"), message);

        } else {

            intent = new Intent(this, EventPollDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra(Util.getIntentName("eventid"), eventId);
            intent.putExtra(Util.getIntentName("type"), eventCat);
        }

        // CLEAR_TOP was already set in both branches, so adding it again leaves the flags
        // unchanged.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The mask keeps the low 28 bits of the clock, giving a non-negative int; e.g.
        // 0x18F3A2B4C5D & 0xFFFFFFF = 0xA2B4C5D. A distinct request code keeps FLAG_UPDATE_CURRENT
        // from overwriting the extras of an earlier pending notification's intent.
        int requestCode = (int)(System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getTitle(eventType))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // With a fixed id, each new notification replaces the previous one instead of stacking.
        notificationManager.notify(1101 /* ID of notification */, notificationBuilder.build());
    }

    private String getTitle(String name) {

        // Unknown event types, e.g. "birthday", fall back to "Sniff"; a null name throws a
        // NullPointerException.
        return name.equals("zap") ? "Zap" :
                name.equals("event_poll_public") ? "Event Poll" : name.equals("event_poll_private") ?
                "Event Poll Private" : "Sniff";
    }
}
