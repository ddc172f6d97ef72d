/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: a plain Service.
 * A push is delivered as the system would: the service is started with an Intent whose extras are
 * the message ("from" plus the data keys); it builds a RemoteMessage from them and calls
 * onMessageReceived on a worker thread, then stops when nothing is left to do.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle extras = intent != null ? intent.getExtras() : null;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any start with extras counts as a message here; the real service also checks
                    // the Intent's action.
                    if (extras != null) {
                        onMessageReceived(new RemoteMessage(extras));
                    }
                } finally {
                    stopSelfResult(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
