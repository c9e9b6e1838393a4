/*
 * Sets up push handling when the process starts. It creates three high-importance notification
 * channels, initializes Firebase to fetch and store the FCM token, and registers OneSignal click
 * and foreground-display listeners. A tap is routed one of three ways: incoming-call payloads go
 * to EdoorIncomingCallNotifier, a download_rx action either opens MainActivity on a prescription
 * path or starts EdoorPrescriptionDownloader, and anything else becomes a deep link into
 * MainActivity. Deep links are kept both in the volatile static pendingPushUrl and in the
 * edoor_push preferences under pending_url, and consumePendingPushUrl reads and clears both. The
 * static URL helpers are also used by the FCM service.
 */
package com.cyteto.myapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.onesignal.OneSignal;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.notifications.INotificationWillDisplayEvent;

import java.net.URI;

import org.json.JSONObject;

/**
 * Application class:
 * - creates the native Android notification channels
 * - stores the pending push path
 * - opens deep links from notification taps
 */
public class CyteToApp extends Application {

    /**
     * Channel ids used when createAlertChannel creates the channels and when a notification picks
     * its channel; a channel's settings belong to its id, so renaming an id creates a separate
     * channel.
     */
    public static final String ALERT_CHANNEL_ID = "edoor_alerts";
    public static final String RX_CHANNEL_ID = "edoor_rx_alerts";
    public static final String CALL_CHANNEL_ID = "edoor_call_alerts";

    /** Set true only for local debugging. */
    public static final boolean LOCAL_DEV = false;
    /** LAN address of the local development machine. */
    public static final String LAN_IP = "192.168.1.2";

    /** Local backend only when LOCAL_DEV is enabled, otherwise the production site. */
    public static final String SITE_BASE = LOCAL_DEV
            ? "https://" + LAN_IP + ":7056"
            : "https://portal.clinicapp.example";

    /**
     * Built from SITE_BASE when the class is initialized, so it follows the LOCAL_DEV switch.
     */
    public static final String LOGIN_URL = SITE_BASE + "/Security/Login";

    /** Appointment id of the video call currently open; duplicate incoming-call alerts for it are suppressed. */
    public static volatile int activeVideoAppointmentId = 0;

    /**
     * Deep link from the last tapped OneSignal notification. The click listener sets it and
     * consumePendingPushUrl clears it; the same value is mirrored in preferences because a static
     * field is lost when the process ends.
     */
    public static volatile String pendingPushUrl = null;
    /** Pending prescription download details. */
    public static volatile String pendingDownloadUrl = null;
    /**
     * Both pending download fields are only ever cleared in this class, on a download_rx tap.
     */
    public static volatile String pendingDownloadName = null;
    /**
     * Name of the private preferences file that holds the FCM token and the pending_url deep link.
     */
    public static final String PUSH_PREFS = "edoor_push";
    private static final String TAG = "EdoorPush";
    /**
     * Preference key under which saveFcmToken stores the trimmed token and getSavedFcmToken reads
     * it.
     */
    public static final String FCM_TOKEN_KEY = "fcm_token";

    /** OneSignal app id. */
    public static final String ONESIGNAL_APP_ID = "YOUR-ONESIGNAL-APP-ID";

    /**
     * Channels are created before either SDK starts, so they already exist when the first
     * notification is posted to them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createAlertChannel();

        /* Direct FCM: initialize Firebase and store the device token. */
        try {
            FirebaseApp.initializeApp(this);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // getToken is asynchronous, so the token may not be stored yet when onCreate returns;
            // later token changes arrive through EdoorFirebaseMessagingService.onNewToken.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    saveFcmToken(task.getResult());
                } else {
                    Log.e(TAG, "FCM token failed", task.getException());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Firebase init failed", e);
        }

        /* OneSignal init failures are logged without affecting FCM. */
        try {
            OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
            OneSignal.getNotifications()
                    .addClickListener(new INotificationClickListener() {
                        @Override
                        public void onClick(INotificationClickEvent event) {
                            // Any exception in this handler is swallowed, so a malformed payload
                            // just results in no navigation.
                            try {
                                JSONObject extra = event.getNotification().getAdditionalData();
                                // path stays empty when the notification carries no additional
                                // data, which leaves the launch URL as the only source.
                                String path = "";
                                if (extra != null) {
                                    /* Incoming call: show the native call alert unless that call is already open. */
                                    if ("incoming_video_call".equalsIgnoreCase(
                                            extra.optString("type", ""))) {
                                        // optInt gives 0 for a missing or non-numeric id, and 0
                                        // never passes the > 0 check, so such calls always show
                                        // the alert.
                                        int callApptId = extra.optInt("appointmentId", 0);
                                        if (callApptId > 0 && callApptId == activeVideoAppointmentId) {
                                            return; // already in call — suppress duplicate
                                        }
                                        String callerName =
                                                extra.optString("callerName", "Doctor");
                                        String notifTitle =
                                                extra.optString("title", "Incoming video call");
                                        String notifBody =
                                                extra.optString("body", "Tap to answer");
                                        // appPath wins over url; with neither key present the
                                        // launch path is an empty string.
                                        String launchPath =
                                                extra.optString(
                                                        "appPath",
                                                        extra.optString("url", ""));
                                        EdoorIncomingCallNotifier.show(
                                                getApplicationContext(),
                                                callApptId,
                                                callerName,
                                                notifTitle,
                                                notifBody,
                                                launchPath);
                                        return;
                                    }
                                    // For example, data with url '/Patient/Home' and no appPath
                                    // yields '/Patient/Home'.
                                    path = extra.optString("appPath", extra.optString("url", ""));
                                    String actionId = "";
                                    // Reading the action id has its own try, so a failure there
                                    // leaves actionId empty and the tap falls through to the
                                    // ordinary deep-link path.
                                    try {
                                        if (event.getResult() != null && event.getResult().getActionId() != null) {
                                            actionId = event.getResult().getActionId();
                                        }
                                    } catch (Exception ignored) {}
                                    String downloadUrl = extra.optString("downloadUrl", "");
                                    String fileName = extra.optString("fileName", "prescription.pdf");
                                    // Only the download_rx action button with a non-blank
                                    // downloadUrl takes this branch; a tap on the notification
                                    // body falls through to the deep link.
                                    if ("download_rx".equals(actionId) && downloadUrl != null && !downloadUrl.trim().isEmpty()) {
                                        // Any pending deep link is cleared from memory and
                                        // preferences, so a later consumePendingPushUrl does not
                                        // return a stale path alongside the download.
                                        pendingDownloadUrl = null;
                                        pendingDownloadName = null;
                                        pendingPushUrl = null;
                                        getSharedPreferences(PUSH_PREFS, MODE_PRIVATE)
                                                .edit()
                                                .remove("pending_url")
                                                .apply();
                                        // A downloadUrl that points at the prescription page is
                                        // opened in the app instead of downloaded; an absolute
                                        // production-site URL ending in
                                        // /Patient/OpenPrescription?id=5 becomes
                                        // '/Patient/OpenPrescription?id=5'.
                                        if (isPrescriptionLaunchPath(downloadUrl)) {
                                            String rxPath = normalizeAppPath(downloadUrl);
                                            Intent rxIntent = new Intent(getApplicationContext(), MainActivity.class);
                                            rxIntent.putExtra("appPath", rxPath);
                                            rxIntent.putExtra("url", rxPath);
                                            // NEW_TASK is needed because the activity is started
                                            // from the application context; SINGLE_TOP with
                                            // CLEAR_TOP reuses an existing MainActivity and
                                            // delivers the extras to it instead of stacking a
                                            // second instance.
                                            rxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(rxIntent);
                                        } else {
                                            EdoorPrescriptionDownloader.start(
                                                    getApplicationContext(),
                                                    downloadUrl.trim(),
                                                    fileName);
                                        }
                                        return;
                                    }
                                }
                                // The notification's launch URL is used only when the payload gave
                                // no appPath or url.
                                String fallbackPath = event.getNotification().getLaunchURL();
                                if (path == null || path.trim().isEmpty()) path = fallbackPath;
                                if (path != null && !path.trim().isEmpty()) {
                                    // The path is stored in the static field and in preferences
                                    // before MainActivity is started, so consumePendingPushUrl can
                                    // return it as well as the intent extras carrying it.
                                    pendingPushUrl = path.trim();
                                    getSharedPreferences(PUSH_PREFS, MODE_PRIVATE)
                                            .edit()
                                            .putString("pending_url", path.trim())
                                            .apply();
                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    i.putExtra("appPath", path.trim());
                                    i.putExtra("url", path.trim());
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                            } catch (Exception ignored) {}
                        }
                    });
            OneSignal.getNotifications()
                    .addForegroundLifecycleListener(
                            new INotificationLifecycleListener() {
                                @Override
                                public void onWillDisplay(INotificationWillDisplayEvent event) {
                                    /* Suppress the default display, then display OneSignal's
                                       notification from the main thread. */
                                    try {
                                        event.preventDefault();
                                    } catch (Exception ignored) {}
                                    // The two steps fail independently: if preventDefault throws,
                                    // the posted display call still runs.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            event.getNotification().display();
                                        } catch (Exception ignored) {}
                                    });
                                }
                            });
        } catch (Exception e) {
            Log.e(TAG, "OneSignal init failed", e);
        }
    }

    /**
     * Null or blank tokens are ignored, so a stored token is never replaced by an empty one.
     * Called from the token listener in onCreate and from the FCM service; apply writes in the
     * background.
     */
    public void saveFcmToken(String token) {
        if (token == null || token.trim().isEmpty()) return;
        getSharedPreferences(PUSH_PREFS, MODE_PRIVATE)
                .edit()
                .putString(FCM_TOKEN_KEY, token.trim())
                .apply();
        Log.i(TAG, "FCM token saved");
    }

    /**
     * Returns an empty string, not null, when no token has been saved yet.
     */
    public String getSavedFcmToken() {
        return getSharedPreferences(PUSH_PREFS, MODE_PRIVATE).getString(FCM_TOKEN_KEY, "");
    }

    /** Returns and clears pending deep link. Safe to call multiple times. */
    public static String consumePendingPushUrl(Application app) {
        // The in-memory value is read first and the stored copy is removed in every case, so a
        // second call returns null. When both exist the static field wins; the stored copy matters
        // when the process restarted and the static was reset to null.
        String v = pendingPushUrl;
        pendingPushUrl = null;
        String saved = null;
        // With a null app only the static field is read and cleared; a stored pending_url stays in
        // place.
        if (app != null) {
            saved = app.getSharedPreferences(PUSH_PREFS, MODE_PRIVATE).getString("pending_url", "");
            app.getSharedPreferences(PUSH_PREFS, MODE_PRIVATE).edit().remove("pending_url").apply();
        }
        if (v != null && !v.trim().isEmpty()) return v.trim();
        if (saved != null && !saved.trim().isEmpty()) return saved.trim();
        return null;
    }

    /** Converts app paths and URLs into absolute URLs on the production HTTPS site. */
    public static String toAbsoluteUrl(String pathOrUrl) {
        // Null gives the site root; blank input trims to empty and ends up as SITE_BASE + '/'.
        if (pathOrUrl == null) return SITE_BASE;
        String raw = pathOrUrl.trim();
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            /* Local development addresses and plain HTTP are rewritten to the production site. */
            raw = raw.replace("https://192.168.1.2:7056", SITE_BASE)
                    .replace("http://192.168.1.2:5032", SITE_BASE);
            // Plain HTTP on the production host is switched to HTTPS; other absolute URLs are
            // returned unchanged apart from these rewrites.
            raw = raw.replace("http://portal.clinicapp.example", "https://portal.clinicapp.example");
            return raw;
        }
        // Relative input gets a leading slash, e.g. 'Patient/Home' becomes SITE_BASE +
        // '/Patient/Home'.
        if (!raw.startsWith("/")) raw = "/" + raw;
        return SITE_BASE + raw;
    }

    /**
     * Case-insensitive substring test, so it matches relative paths and absolute URLs alike, and
     * the downloadprescription= parameter anywhere in the string.
     */
    public static boolean isPrescriptionLaunchPath(String path) {
        if (path == null || path.trim().isEmpty()) return false;
        String lower = path.trim().toLowerCase();
        return lower.contains("/patient/openprescription")
                || lower.contains("downloadprescription=");
    }

    /**
     * Reduces a path or URL to path plus query with a leading slash, dropping scheme, host and
     * fragment. Null or blank input gives an empty string, not '/'.
     */
    public static String normalizeAppPath(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.trim().isEmpty()) return "";
        String raw = pathOrUrl.trim();
        // The production-site prefix is stripped as text first, so what remains is already a path
        // and skips URI parsing.
        if (raw.startsWith("https://portal.clinicapp.example")) {
            raw = raw.substring("https://portal.clinicapp.example".length());
        }
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            try {
                URI u = URI.create(raw);
                String path = u.getPath() == null ? "" : u.getPath();
                String query = u.getQuery() == null || u.getQuery().isEmpty() ? "" : "?" + u.getQuery();
                raw = path + query;
            } catch (Exception ignored) {
                return raw;
            }
        }
        return raw.startsWith("/") ? raw : "/" + raw;
    }

    /**
     * Channels exist only from API 26, so below that nothing happens. One try covers all three
     * channels, so an exception while building one leaves the ones after it uncreated. The alert
     * channel keeps the system default sound, while the prescription and call channels use raw
     * resources.
     */
    private void createAlertChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel high = new NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Appointments & alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            high.setDescription("Native status-bar alerts for appointments and payments");
            high.enableVibration(true);
            high.enableLights(true);
            high.setShowBadge(true);
            high.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // For an id that already exists, Android keeps the channel's existing sound and
            // importance, so changes to these settings only reach new installs or a new id.
            nm.createNotificationChannel(high);

            NotificationChannel rx = new NotificationChannel(
                    RX_CHANNEL_ID,
                    "Prescription alerts",
                    NotificationManager.IMPORTANCE_HIGH
            );
            rx.setDescription("Prescription ready and updated alerts");
            rx.enableVibration(true);
            rx.enableLights(true);
            rx.setShowBadge(true);
            rx.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            rx.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.edoor_medical),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            nm.createNotificationChannel(rx);

            NotificationChannel call = new NotificationChannel(
                    CALL_CHANNEL_ID,
                    "Video calls",
                    NotificationManager.IMPORTANCE_HIGH
            );
            call.setDescription("Incoming video consultation calls");
            call.enableVibration(true);
            call.enableLights(true);
            call.setShowBadge(true);
            call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Ringtone usage makes the call sound play like a ringtone rather than a regular
            // notification.
            call.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.edoor_call_ring),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            // setAllowBubbles exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                call.setAllowBubbles(false);
            }
            nm.createNotificationChannel(call);
        } catch (Exception ignored) {}
    }
}
