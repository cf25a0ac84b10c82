/*
 * Handles incoming push messages. onReceive asks GCM for the message type, ignores send-error and
 * deleted types, and otherwise reads the message, tag and link extras into fields and a
 * NotificationObject. showNotification asks takeNecessaryAction for a target screen chosen by the
 * tag field, then posts a status-bar notification that opens that screen on tap. The methods share
 * ctx and tag, so onReceive must set them before showNotification runs.
 */
package com.selvario.nepse;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = "GCMDemo";
    Context ctx;
    String title, tag, link, newsId, category;
    /**
     * Every notification is posted with this one id, so a new push replaces the previous one in
     * the status bar.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(context);
        ctx = context;
        Log.d("Nepse app", "Received a notification");
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        } else {
            intent.getExtras();
            // The "message" extra becomes the notification's text through NotificationObject.
            title = intent.getExtras().getString("message");
            tag = intent.getExtras().getString("tag");
            link = intent.getExtras().getString("link");
            NotificationObject no = new NotificationObject(tag, title, link);
            showNotification(ctx, no);
        }
        // Set for every message type, including the ignored ones.
        setResultCode(Activity.RESULT_OK);
        Log.d("YP APP", "received a notification" + title + tag + link);

    }

    /**
     * Builds the intent to open for a received push notification.
     * <p>
     * The target screen is chosen by the notification's tag; a "logout" tag
     * also clears the saved login flag.
     * 
     * @param notObj NotificationObject that was received from a push
     *            notification.
     * @return the intent to open, or null for an unknown tag.
     */

    public Intent takeNecessaryAction(NotificationObject notObj) {
        // Stays null when the tag matches none of the four branches, including a null tag.
        Intent returnIntent = null;

        // Action when tag is promo
        if ("promo".equalsIgnoreCase(tag)) {
            returnIntent = new Intent(ctx, WebViewPromos.class);
            returnIntent.putExtra("linkToSite", notObj.getLink().toString());
        } else if ("market".equalsIgnoreCase(tag)) {
            returnIntent = new Intent(ctx, NepseStartingPlace.class);
        } else if ("logout".equalsIgnoreCase(tag)) {
            returnIntent = new Intent(ctx, LoginActivity.class);
            // The saved password is cleared as soon as the notification is built, not when the
            // user taps it.
            SharedPreferences unPwd = ctx.getApplicationContext()
                    .getSharedPreferences("unPwd", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = unPwd.edit();
            editor.remove("pwd");
            editor.putBoolean("save", false);
            editor.commit();
        } else if ("news".equalsIgnoreCase(tag)) {
            returnIntent = new Intent(ctx, NewsNepse.class);
            // Marks the news screen as opened from a push.
            returnIntent.putExtra("update", true);
        }
        return returnIntent;
    }

    /**
     * Show the notification on status bar.
     * 
     * @param context
     */
    private void showNotification(Context context, NotificationObject no) {

        // Must run after onReceive has set ctx and tag, which takeNecessaryAction reads.
        Intent intentToGo = takeNecessaryAction(no);
        // an unknown or missing tag opens nothing on a tap
        PendingIntent contentIntent = intentToGo == null ? null : PendingIntent.getActivity(context, 0, intentToGo, PendingIntent.FLAG_UPDATE_CURRENT);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent is reused and its
        // extras are replaced by the newest ones.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle("Nepse App")
                .setContentText(no.getTitle());
        // A null content intent leaves the notification with nothing to open on tap.
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

}
