/*
 * A plain stand-in for Google Play services' GcmListenerService, a library that is not served to
 * this build. It is not that library's code: it keeps only what the app uses. Started with an
 * Intent whose extras carry a message, it hands them to onMessageReceived, with the extra "from"
 * as the sender, and then stops itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * Called for each message. from is the sender; data holds the message's key/value pairs.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null && !extras.isEmpty()) {
            onMessageReceived(extras.getString("from"), extras);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
