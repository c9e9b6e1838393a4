/*
 * Downloads a prescription on a new thread for each start command. Failures are logged under
 * "EdoorPush", and the service stops itself once each download ends.
 */
package com.cyteto.myapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Downloads a prescription PDF on a background thread.
 */
public class EdoorPrescriptionDownloadService extends Service {

    private static final String TAG = "EdoorPush";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty URL and "prescription.pdf". An intent without these extras
        // gives nulls instead, which are passed on unchanged.
        String downloadUrl = intent == null ? "" : intent.getStringExtra("downloadUrl");
        String fileName = intent == null ? "prescription.pdf" : intent.getStringExtra("fileName");

        new Thread(() -> {
            try {
                EdoorPrescriptionDownloader.download(getApplicationContext(), downloadUrl, fileName);
            } catch (Exception e) {
                Log.e(TAG, "Background prescription download failed", e);
            } finally {
                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // newer download keeps it running.
                stopSelf(startId);
            }
        }, "edoor-rx-download").start();

        return START_NOT_STICKY;
    }
}
