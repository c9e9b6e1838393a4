/*
 * Handles the download action of a prescription notification. It reads the URL, file name and
 * notification id from the intent, cancels that notification, and then downloads the file on a
 * worker thread. goAsync keeps the broadcast open until the download returns.
 */
package com.cyteto.myapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Downloads a prescription PDF when its notification action is tapped.
 */
public class EdoorPrescriptionDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String downloadUrl = intent.getStringExtra("downloadUrl");
        String fileName = intent.getStringExtra("fileName");
        int notificationId = intent.getIntExtra("notificationId", 0);

        // Without a URL the method returns before cancelling, so the notification stays in the
        // tray.
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) return;

        if (notificationId > 0) {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(notificationId);
        }

        // The PendingResult is finished in a finally block, so the broadcast is closed even if the
        // download throws.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                EdoorPrescriptionDownloader.downloadBlockingOnce(
                        context.getApplicationContext(),
                        CyteToApp.toAbsoluteUrl(downloadUrl),
                        fileName);
            } finally {
                pending.finish();
            }
        }, "edoor-rx-download").start();
    }
}
