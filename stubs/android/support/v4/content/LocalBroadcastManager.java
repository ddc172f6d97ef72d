/*
 * Stand-in for the Android Support Library class android.support.v4.content.LocalBroadcastManager
 * (only the members the app calls): an in-process broadcast bus. It keeps its own registry of
 * receivers and filters, matches each sent Intent with IntentFilter.match, and delivers it only to
 * this app's registered receivers, on the main looper. Nothing leaves the process.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";

    private static final Object sLock = new Object();
    private static LocalBroadcastManager sInstance;

    private static final class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private final Context mAppContext;
    private final Handler mHandler;
    // Guarded by itself; registration may come from any thread.
    private final List<ReceiverRecord> mReceivers = new ArrayList<>();

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Registering the same receiver again adds another filter; it then gets one delivery per
     * matching registration.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(filter, receiver));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                ReceiverRecord rec = mReceivers.get(i);
                if (rec.receiver == receiver) {
                    rec.dead = true;
                    mReceivers.remove(i);
                }
            }
        }
    }

    /**
     * @return true when at least one registered receiver matches; delivery happens later on the
     * main looper, and skips receivers unregistered in the meantime.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<ReceiverRecord> targets = new ArrayList<>();
        synchronized (mReceivers) {
            String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
            for (ReceiverRecord rec : mReceivers) {
                int match = rec.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), TAG);
                if (match >= 0) {
                    targets.add(rec);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord rec : targets) {
                    boolean dead;
                    synchronized (mReceivers) {
                        dead = rec.dead;
                    }
                    if (!dead) {
                        rec.receiver.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
