/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: a plain Service.
 * Each start (the system sends com.google.firebase.INSTANCE_ID_EVENT when the token changes)
 * calls onTokenRefresh() on a worker thread, then stops the service when nothing is left to do.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseInstanceIdService extends Service {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Called when the token has changed; read the new one with FirebaseInstanceId.getToken().
     */
    public void onTokenRefresh() {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onTokenRefresh();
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
