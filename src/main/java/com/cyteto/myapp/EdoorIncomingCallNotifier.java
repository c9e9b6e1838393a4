/*
 * Builds and controls the incoming video call notification and the intents behind it. show passes
 * a formatted caller label to EdoorIncomingCallRingService, and that service calls
 * buildNotification for its foreground notification. showNotificationOnly posts the same
 * notification under NOTIFICATION_ID without starting the service. The notification carries three
 * PendingIntents: a full-screen intent to EdoorIncomingCallActivity, an accept intent to
 * MainActivity (used by both the body tap and the Accept button), and a decline broadcast to
 * EdoorIncomingCallActionReceiver. dismiss stops the service and cancels both this class's
 * notification id and the service's.
 */
package com.cyteto.myapp;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

/**
 * Incoming call: foreground service with ringtone + vibration + full-screen activity.
 */
public final class EdoorIncomingCallNotifier {

    /**
     * This id differs from the ring service's 91002. dismiss and the service's onDestroy each
     * cancel both ids, so either notification is cleared.
     */
    public static final int NOTIFICATION_ID = 91001;

    /**
     * The accept and decline intents also write the plain "appointmentId" and "callerName" keys
     * next to these constants. EdoorIncomingCallActivity reads those plain keys.
     */
    public static final String EXTRA_APPOINTMENT_ID = "incomingVideoAppointmentId";
    public static final String EXTRA_CALLER_NAME = "incomingCallerName";
    public static final String EXTRA_LAUNCH_PATH = "incomingVideoLaunchPath";

    private EdoorIncomingCallNotifier() {}

    public static void show(
            Context context,
            int appointmentId,
            String doctorName,
            String title,
            String body) {
        // Callers that give no path get the patient's today-appointment page. normalizeLaunchPath
        // uses the same default.
        show(context, appointmentId, doctorName, title, body, "/Patient/PatientTodayAppointment");
    }

    public static void show(
            Context context,
            int appointmentId,
            String doctorName,
            String title,
            String body,
            String launchPath) {
        // A missing context or a non-positive appointment id drops the call silently. The ring
        // service repeats the same id check.
        if (context == null || appointmentId <= 0) return;
        // The label is formatted here and again inside buildNotification. The second pass leaves
        // it unchanged because a prefixed label contains "-". For example, doctorName " Smith "
        // with body "Your doctor is calling" becomes "Doctor-Smith" both times.
        EdoorIncomingCallRingService.start(context, appointmentId, formatCallerLabel(doctorName, body), title, body, launchPath);
    }

    /** Notification tray only — does not start the ring service. */
    public static void showNotificationOnly(
            Context context,
            int appointmentId,
            String doctorName,
            String title,
            String body,
            String launchPath) {
        // Any exception from the notification manager is swallowed. The ring service uses this
        // method as its fallback when it cannot go foreground.
        if (context == null) return;
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            nm.notify(NOTIFICATION_ID, buildNotification(context, appointmentId, doctorName, title, body, launchPath));
        } catch (Exception ignored) {}
    }

    public static Notification buildNotification(
            Context context,
            int appointmentId,
            String doctorName,
            String title,
            String body,
            String launchPath) {
        // The PendingIntents and resources are built on the application context, so the caller may
        // be a Service or an Activity.
        Context app = context.getApplicationContext();
        String caller = formatCallerLabel(doctorName, body);
        // An empty title becomes "Incoming video call". An empty body becomes "<caller> is calling
        // you". With an empty body, formatCallerLabel adds no prefix, so "Smith" gives "Smith is
        // calling you".
        String displayTitle = title != null && !title.isEmpty() ? title : "Incoming video call";
        String displayBody = body != null && !body.isEmpty() ? body : caller + " is calling you";
        // The path is normalized once here. Normalizing it again inside each intent builder leaves
        // it unchanged.
        String safePath = normalizeLaunchPath(launchPath);

        PendingIntent fullScreenPending = buildFullScreenPending(app, appointmentId, caller, safePath);
        PendingIntent acceptPending = buildAcceptActivityPending(app, appointmentId, caller, safePath);
        // Request codes 91011, 91012 and 91013 keep the three PendingIntents apart. A later call
        // using the same code replaces the earlier extras because of FLAG_UPDATE_CURRENT.
        PendingIntent declinePending = buildActionPending(
                app, EdoorIncomingCallActionReceiver.ACTION_DECLINE, appointmentId, caller, safePath, 91013);

        // This points at the bundled ring sound. The ring service plays the same resource.
        Uri ringtoneUri = Uri.parse(
                "android.resource://" + app.getPackageName() + "/" + R.raw.edoor_call_ring);

        // On Android 8+, sound, vibration and priority come from the call channel, and the builder
        // values apply only on older versions. Tapping the body runs the same accept intent as the
        // Accept button.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CyteToApp.CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentTitle(displayTitle)
                .setContentText(displayBody)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(displayBody)
                        .setBigContentTitle(displayTitle))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setColor(0xFF0F766E)
                .setSound(ringtoneUri)
                .setVibrate(new long[]{0, 900, 500, 900, 500, 900})
                .setFullScreenIntent(fullScreenPending, true)
                .setContentIntent(acceptPending)
                .addAction(R.drawable.ic_stat_onesignal_default,
                        "Accept Video", acceptPending)
                .addAction(R.drawable.ic_stat_onesignal_default,
                        "Decline", declinePending);

        return builder.build();
    }

    /**
     * The name is trimmed, and "Doctor-" is prepended only when the name has no hyphen and the
     * body contains "doctor" in any case. So "Ali" with body "Doctor is calling" gives
     * "Doctor-Ali", "Ali" with a null body gives "Ali", "Dr-Ali" stays "Dr-Ali", and a blank or
     * null name gives "Incoming call".
     */
    public static String formatCallerLabel(String doctorName, String body) {
        if (doctorName != null && !doctorName.trim().isEmpty()) {
            String clean = doctorName.trim();
            if (!clean.contains("-")
                    && body != null
                    && body.toLowerCase().contains("doctor")) {
                return "Doctor-" + clean;
            }
            return clean;
        }
        return "Incoming call";
    }

    /** Starts full-screen call UI directly. */
    public static void launchFullScreenActivity(
            Context context,
            int appointmentId,
            String doctorName,
            String launchPath) {
        // The activity is started from the application context, which is why buildFullScreenIntent
        // adds FLAG_ACTIVITY_NEW_TASK. Any exception from startActivity is swallowed.
        if (context == null || appointmentId <= 0) return;
        Context app = context.getApplicationContext();
        // A null body means no "Doctor-" prefix is added, and a label that is already formatted
        // passes through unchanged.
        String caller = formatCallerLabel(doctorName, null);
        Intent fullScreen = buildFullScreenIntent(app, appointmentId, caller, launchPath);
        try {
            app.startActivity(fullScreen);
        } catch (Exception ignored) {}
    }

    public static void dismiss(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // The service is stopped first, and its onDestroy also cancels both ids. The explicit
        // cancels below still clear a notification posted by showNotificationOnly when no service
        // is running.
        EdoorIncomingCallRingService.stop(app);
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
                nm.cancel(EdoorIncomingCallRingService.NOTIFICATION_ID);
            }
        } catch (Exception ignored) {}
    }

    private static Intent buildFullScreenIntent(
            Context app,
            int appointmentId,
            String caller,
            String launchPath) {
        Intent fullScreen = new Intent(app, EdoorIncomingCallActivity.class);
        // These plain keys are the ones EdoorIncomingCallActivity reads.
        fullScreen.putExtra("appointmentId", appointmentId);
        fullScreen.putExtra("callerName", caller == null ? "" : caller);
        fullScreen.putExtra(EXTRA_LAUNCH_PATH, normalizeLaunchPath(launchPath));
        // NEW_TASK lets this intent start from a non-activity context or a PendingIntent.
        // REORDER_TO_FRONT brings an existing call screen forward instead of stacking a second
        // one.
        fullScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return fullScreen;
    }

    private static PendingIntent buildFullScreenPending(
            Context app,
            int appointmentId,
            String caller,
            String safePath) {
        return PendingIntent.getActivity(
                app,
                91011,
                buildFullScreenIntent(app, appointmentId, caller, safePath),
                pendingFlags());
    }

    /** Opens MainActivity to accept the call. */
    static PendingIntent buildAcceptActivityPending(
            Context app,
            int appointmentId,
            String caller,
            String safePath) {
        return PendingIntent.getActivity(
                app,
                91012,
                buildMainActivityAcceptIntent(app, appointmentId, caller, safePath),
                pendingFlags());
    }

    /**
     * The appointment id is stored under both EXTRA_APPOINTMENT_ID and "appointmentId", so code
     * reading either key finds it. The ACCEPT action string sets this intent apart from a plain
     * launch of MainActivity.
     */
    static Intent buildMainActivityAcceptIntent(
            Context app,
            int appointmentId,
            String caller,
            String launchPath) {
        Intent intent = new Intent(app, MainActivity.class);
        intent.setAction(EdoorIncomingCallActionReceiver.ACTION_ACCEPT);
        intent.putExtra(EXTRA_APPOINTMENT_ID, appointmentId);
        intent.putExtra("appointmentId", appointmentId);
        intent.putExtra(EXTRA_CALLER_NAME, caller == null ? "" : caller);
        intent.putExtra(EXTRA_LAUNCH_PATH, normalizeLaunchPath(launchPath));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * The broadcast carries both key sets plus the notification id. Only the decline action is
     * built through this method.
     */
    private static PendingIntent buildActionPending(
            Context app,
            String action,
            int appointmentId,
            String caller,
            String launchPath,
            int requestCode) {
        Intent intent = new Intent(app, EdoorIncomingCallActionReceiver.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_APPOINTMENT_ID, appointmentId);
        intent.putExtra("appointmentId", appointmentId);
        intent.putExtra(EXTRA_CALLER_NAME, caller == null ? "" : caller);
        intent.putExtra("callerName", caller == null ? "" : caller);
        intent.putExtra(EXTRA_LAUNCH_PATH, normalizeLaunchPath(launchPath));
        // This is always the notifier's 91001, never the ring service's id.
        intent.putExtra("notificationId", NOTIFICATION_ID);
        return PendingIntent.getBroadcast(app, requestCode, intent, pendingFlags());
    }

    /**
     * A null or blank path gives "/Patient/PatientTodayAppointment". " Patient/X " becomes
     * "/Patient/X", and "/a" is returned as it is.
     */
    private static String normalizeLaunchPath(String launchPath) {
        if (launchPath == null || launchPath.trim().isEmpty()) {
            return "/Patient/PatientTodayAppointment";
        }
        String path = launchPath.trim();
        if (!path.startsWith("/")) {
            return "/" + path;
        }
        return path;
    }

    static boolean shouldLaunchFullScreen(Context context) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Always use full-screen intent for incoming calls.
            if (km != null) {
                km.isKeyguardLocked();
            }
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_UPDATE_CURRENT
     * makes a newer call's extras replace those of an existing PendingIntent with the same request
     * code.
     */
    private static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
