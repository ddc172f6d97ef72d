package com.tallelix.myvario;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.tallelix.myvario.utils.Prefs;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FCM_MyFcmListenerServ";
    private NexhoApplication mApplication = null;


    /**
     * Called when message is received.
     *
     * @param response Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage response) {

        String from = response.getFrom();

        Map<String, String> data = response.getData();

        Log.i(TAG, "\n\n****** PUSH from: " + from);
        Log.i(TAG, "\n\n****** PUSH data: " + data);

        mApplication = (NexhoApplication) getApplication();
        String message = data.get("contenido");
        // Title and message both start from "contenido"; only the message may be replaced below.
        String title = data.get("contenido");

        //Obtain the reason/target
        String targetString = data.get("sensor");

        String zone = data.get("zona");

        // The sensor codes 225, 226 and 227 replace the message with a localized alert text; any
        // other code keeps "contenido". A missing "sensor" key gives null here and also keeps
        // "contenido".
        if("225".equals(targetString)) {
            message = getString(R.string.gcmalert_viento);
        } else if("226".equals(targetString)) {
            message = getString(R.string.gcmalert_sol);
        } else if("227".equals(targetString)) {
            message = getString(R.string.gcmalert_no_sol);
        }

        Log.i(TAG, "Title: " + title);
        Log.i(TAG, "Message: " + message);
        Log.i(TAG, "Zona: " + zone);
        Log.i(TAG, "Tipo de sensor: " + targetString);


        // Both lookups are called just before the notification is shown; their return values are
        // not used.
        mApplication.getDbHelper().getSensors();
        mApplication.getDbHelper().getAllCameras();

        sendNotification(title, message);
    }



    /**
     * Create and show a local notification containing the received FCM message.
     *
     * @param title FCM message title.
     * @param message FCM message received, shown as title and text.
     */
    private void sendNotification(String title, String message) {

        //Create the Intent
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        //Now create the Notification Channel
        String channelId = "0";
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = getString(R.string.app_name);
        // Notification channels exist only from Android O; on older versions the channel id passed
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        //Notify the user
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(message)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        //Create the TaskStackBuilder and add the intent, which inflates the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);
        //Get the PendingIntent containing the entire back stack
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT ));

        // A fixed id means each new push replaces the previous notification instead of adding
        // another.
        int notificationId = 1;
        notificationManager.notify(notificationId, notificationBuilder.build());


        //Keep the alert flag in preferences
        SharedPreferences preferences = Prefs.get(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("alertRaisedFlag", true);
        // commit writes the flag synchronously, so it is already stored when this method returns.
        editor.commit();

    }

}
