/*
 * Handles the accept and decline actions of the incoming-call notification. Both actions first
 * dismiss the notifier's alert and cancel the call notifications. Decline stops there, while
 * accept with a positive appointment id stores the call through EdoorPendingVideoCall and opens
 * MainActivity with the intent built by EdoorIncomingCallNotifier.
 */
package com.cyteto.myapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Handles Call / Decline on the native incoming-video-call heads-up notification. */
public class EdoorIncomingCallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_ACCEPT = "com.cyteto.myapp.CALL_ACCEPT";
    public static final String ACTION_DECLINE = "com.cyteto.myapp.CALL_DECLINE";
    private static final String TAG = "EdoorIncomingCall";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        // goAsync keeps the broadcast alive until finish, which both the decline return and the
        // final line call.
        final PendingResult pending = goAsync();
        String action = intent.getAction();
        // EXTRA_APPOINTMENT_ID is read first, and plain "appointmentId" is used only when it is ≤0
        // or absent.
        int apptId = intent.getIntExtra(EdoorIncomingCallNotifier.EXTRA_APPOINTMENT_ID, 0);
        if (apptId <= 0) apptId = intent.getIntExtra("appointmentId", 0);
        String caller =
                firstNonEmpty(
                        intent.getStringExtra(EdoorIncomingCallNotifier.EXTRA_CALLER_NAME),
                        intent.getStringExtra("callerName"));
        String launchPath = intent.getStringExtra(EdoorIncomingCallNotifier.EXTRA_LAUNCH_PATH);
        // Without the extra, the notifier's notification is cancelled.
        int notificationId = intent.getIntExtra("notificationId", EdoorIncomingCallNotifier.NOTIFICATION_ID);
        /* Dismiss the incoming-call alerts before handling the action. */
        EdoorIncomingCallNotifier.dismiss(context);
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId);
            // The ring service's notification is cancelled on every action, with the passed id.
            nm.cancel(EdoorIncomingCallRingService.NOTIFICATION_ID);
        }

        if (ACTION_DECLINE.equals(action)) {
            pending.finish();
            return;
        }

        // An accept without a positive appointment id does nothing beyond dismissing the alerts.
        if (ACTION_ACCEPT.equals(action) && apptId > 0) {
            EdoorPendingVideoCall.save(context, apptId, caller, launchPath);
            Intent launch =
                    EdoorIncomingCallNotifier.buildMainActivityAcceptIntent(
                            context.getApplicationContext(), apptId, caller, launchPath);
            try {
                // A failed launch is only logged; the call details stored through
                // EdoorPendingVideoCall remain.
                context.getApplicationContext().startActivity(launch);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open MainActivity for accepted call", e);
            }
        }
        pending.finish();
    }

    /**
     * Returns the first non-blank value, trimmed, or an empty string rather than null when both
     * are blank.
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.trim().isEmpty()) return a.trim();
        if (b != null && !b.trim().isEmpty()) return b.trim();
        return "";
    }
}
