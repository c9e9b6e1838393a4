/*
 * Receives direct FCM messages and turns them into local notifications, leaving payloads shaped
 * like OneSignal's to the OneSignal SDK. onMessageReceived reads title and body from the data map,
 * falls back to the notification block, and picks a channel. showHeadsUp then builds a
 * prescription card with a download button, a five-star rating card, or a plain heads-up, and
 * hands incoming calls to EdoorIncomingCallNotifier instead of posting. New tokens are forwarded
 * to CyteToApp.saveFcmToken, and payload fields are read through value, which trims them and turns
 * missing keys into empty strings.
 */
package com.cyteto.myapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Native FCM service.
 *
 * OneSignal payloads are left to the OneSignal SDK. This service handles
 * direct FCM payloads and shows a heads-up notification for them.
 */
public class EdoorFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Tag shared with CyteToApp, so one log filter shows token and display events from both.
     */
    private static final String TAG = "EdoorPush";

    /**
     * The instanceof check keeps the cast from failing when the application is another class; in
     * that case the token is not saved.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            if (getApplication() instanceof CyteToApp) {
                ((CyteToApp) getApplication()).saveFcmToken(token);
            }
        } catch (Exception e) {
            Log.e(TAG, "Token save failed", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        /* OneSignal payloads are handled by the OneSignal SDK. */
        if (isOneSignalPayload(data)) {
            return;
        }

        // Data keys take priority; the notification block only fills a title or body the data left
        // blank.
        String title = value(data, "title");
        String body = value(data, "body");

        if (remoteMessage.getNotification() != null) {
            if (title.isEmpty() && remoteMessage.getNotification().getTitle() != null) {
                title = remoteMessage.getNotification().getTitle();
            }
            if (body.isEmpty() && remoteMessage.getNotification().getBody() != null) {
                body = remoteMessage.getNotification().getBody();
            }
        }

        // A message with neither title nor body, such as a data-only message without those keys,
        // shows nothing.
        if (title.isEmpty() && body.isEmpty()) {
            return;
        }

        String appPath = value(data, "appPath");
        if (appPath.isEmpty()) appPath = value(data, "url");
        String downloadUrl = value(data, "downloadUrl");
        String fileName = value(data, "fileName");

        // Any downloadUrl, or a type containing 'prescription' in any case such as
        // 'PrescriptionReady', counts as a prescription. The call type takes priority over
        // prescription when the channel is chosen.
        boolean isPrescription =
                !downloadUrl.isEmpty() ||
                        value(data, "type").toLowerCase().contains("prescription");
        boolean isCall = "incoming_video_call".equalsIgnoreCase(value(data, "type"));
        String channelId =
                isCall
                        ? CyteToApp.CALL_CHANNEL_ID
                        : (isPrescription
                        ? CyteToApp.RX_CHANNEL_ID
                        : CyteToApp.ALERT_CHANNEL_ID);

        showHeadsUp(title, body, appPath, downloadUrl, fileName, isPrescription, isCall, channelId, data);
    }

    /**
     * A payload counts as OneSignal's when it has any of the keys custom, o or i; a null or empty
     * map never does.
     */
    private boolean isOneSignalPayload(Map<String, String> data) {
        if (data == null || data.isEmpty()) return false;
        return data.containsKey("custom") || data.containsKey("o") || data.containsKey("i");
    }

    private void showHeadsUp(
            String title,
            String body,
            String appPath,
            String downloadUrl,
            String fileName,
            boolean isPrescription,
            boolean isCall,
            String channelId,
            Map<String, String> data) {
        try {
            // Same extras and reuse flags as the OneSignal click path in CyteToApp, so
            // MainActivity receives appPath and url the same way from either source.
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setAction(Intent.ACTION_VIEW);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (appPath != null && !appPath.trim().isEmpty()) {
                openIntent.putExtra("appPath", appPath.trim());
                openIntent.putExtra("url", appPath.trim());
            }

            // Time-based value used as both the PendingIntent request code and the notification
            // id, so successive messages get separate notifications instead of replacing each
            // other. currentTimeMillis is positive, so the modulo keeps the id a non-negative int.
            int requestCode = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this,
                    requestCode,
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Falls back to the prescription or general alert channel only when the given channel
            // id is blank.
            String channel = channelId != null && !channelId.trim().isEmpty() ? channelId : (isPrescription ? CyteToApp.RX_CHANNEL_ID : CyteToApp.ALERT_CHANNEL_ID);
            Uri sound;
            // Prescription and call notifications use the bundled edoor_medical sound, others the
            // system default; on API 26 and later the channel's own sound is played instead.
            if (isPrescription || isCall) {
                sound = Uri.parse("android.resource://" + getPackageName() + "/raw/edoor_medical");
            } else {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setColor(0xFF0F766E)
                    .setSound(sound)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setContentIntent(contentIntent);

            // Both branches put the same custom view in place; they differ only in whether the
            // download button opens MainActivity or broadcasts to
            // EdoorPrescriptionDownloadReceiver.
            if (downloadUrl != null && !downloadUrl.trim().isEmpty()) {
                if (CyteToApp.isPrescriptionLaunchPath(downloadUrl)) {
                    // openIntent is changed after contentIntent was made. Asking again with the
                    // same request code and FLAG_UPDATE_CURRENT replaces the stored extras, so the
                    // body tap also opens rxPath.
                    String rxPath = CyteToApp.normalizeAppPath(downloadUrl);
                    openIntent.putExtra("appPath", rxPath);
                    openIntent.putExtra("url", rxPath);
                    PendingIntent openRxIntent = PendingIntent.getActivity(
                            this,
                            requestCode,
                            openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    RemoteViews compactRxView = new RemoteViews(getPackageName(), R.layout.notification_rx);
                    compactRxView.setTextViewText(R.id.rx_title, title);
                    compactRxView.setTextViewText(R.id.rx_body, body);
                    compactRxView.setTextViewText(R.id.rx_download, "Download Prescription");
                    compactRxView.setOnClickPendingIntent(R.id.rx_download, openRxIntent);
                    builder
                            .setCustomContentView(compactRxView)
                            .setCustomBigContentView(compactRxView)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                            .setContentIntent(openRxIntent);
                } else {
                    // The receiver gets an absolute URL, a file name that defaults to
                    // prescription.pdf, and the notification id so it can refer to this
                    // notification.
                    String fullUrl = CyteToApp.toAbsoluteUrl(downloadUrl.trim());
                    Intent downloadIntent = new Intent(this, EdoorPrescriptionDownloadReceiver.class);
                    downloadIntent.putExtra("downloadUrl", fullUrl);
                    downloadIntent.putExtra("fileName", fileName != null && !fileName.trim().isEmpty() ? fileName.trim() : "prescription.pdf");
                    downloadIntent.putExtra("notificationId", requestCode);
                    // requestCode + 17 keeps this broadcast apart from the activity intents;
                    // FLAG_MUTABLE exists only from API 31, so older versions use FLAG_IMMUTABLE.
                    PendingIntent downloadPendingIntent = PendingIntent.getBroadcast(
                            this,
                            requestCode + 17,
                            downloadIntent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                    : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    RemoteViews compactRxView = new RemoteViews(getPackageName(), R.layout.notification_rx);
                    compactRxView.setTextViewText(R.id.rx_title, title);
                    compactRxView.setTextViewText(R.id.rx_body, body);
                    compactRxView.setTextViewText(R.id.rx_download, "Download Prescription");
                    compactRxView.setOnClickPendingIntent(R.id.rx_download, downloadPendingIntent);
                    builder
                            .setCustomContentView(compactRxView)
                            .setCustomBigContentView(compactRxView)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                            .setContentIntent(downloadPendingIntent);
                }
            } else if ("support_rating".equalsIgnoreCase(value(data, "type"))) {
                // The rating card is used only for a positive id; otherwise the plain notification
                // is posted.
                int ratingId = parseInt(value(data, "ratingId"));
                if (ratingId > 0) {
                    RemoteViews ratingView = new RemoteViews(getPackageName(), R.layout.notification_rating);
                    ratingView.setTextViewText(R.id.rating_title, title);
                    ratingView.setTextViewText(R.id.rating_body, body);
                    bindRatingStars(ratingView, value(data, "ratingToken"), requestCode, 0, ratingId, false);
                    builder
                            .setCustomContentView(ratingView)
                            .setCustomBigContentView(ratingView)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                }
            } else if ("doctor_rating".equalsIgnoreCase(value(data, "type"))) {
                int appointmentId = parseInt(value(data, "appointmentId"));
                if (appointmentId > 0) {
                    RemoteViews ratingView = new RemoteViews(getPackageName(), R.layout.notification_rating);
                    ratingView.setTextViewText(R.id.rating_title, title);
                    ratingView.setTextViewText(R.id.rating_body, body);
                    bindRatingStars(ratingView, value(data, "ratingToken"), requestCode, appointmentId, 0, true);
                    builder
                            .setCustomContentView(ratingView)
                            .setCustomBigContentView(ratingView)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                }
            } else if ("incoming_video_call".equalsIgnoreCase(value(data, "type"))) {
                int appointmentId = parseInt(value(data, "appointmentId"));
                // Suppresses a duplicate alert for the call already open, the same check as in the
                // OneSignal click path.
                if (appointmentId > 0 && appointmentId == CyteToApp.activeVideoAppointmentId) {
                    return;
                }
                String callerName = value(data, "callerName");
                // callerIsDoctor accepts '1' or 'true' in any case. A name without a dash gets a
                // role prefix, e.g. 'Ali' with callerIsDoctor=1 becomes 'Doctor-Ali' and otherwise
                // 'Patient-Ali'; a name that already has a dash is kept.
                boolean fcmCallerIsDoctor =
                        "1".equals(value(data, "callerIsDoctor")) || "true".equalsIgnoreCase(value(data, "callerIsDoctor"));
                if (!callerName.contains("-") && fcmCallerIsDoctor) {
                    callerName = "Doctor-" + callerName;
                } else if (!callerName.contains("-") && !callerName.isEmpty()) {
                    callerName = "Patient-" + callerName;
                }
                String launchPath = value(data, "appPath");
                if (launchPath.isEmpty()) launchPath = value(data, "url");
                // Without a caller name the payload body is shown unchanged.
                String callerBody =
                        !callerName.isEmpty()
                                ? (callerName + " is calling you for your appointment")
                                : body;
                EdoorIncomingCallNotifier.show(
                        this,
                        appointmentId,
                        callerName,
                        title,
                        callerBody,
                        launchPath);
                // Returns before notify, so the builder made above is discarded and only the
                // notifier's alert appears.
                return;
            }
            // PaymentConfirmed uses a fixed id per appointment, e.g. appointment 12 gives 48012,
            // so a repeated confirmation replaces the earlier notification instead of adding a new
            // one.
            if ("PaymentConfirmed".equalsIgnoreCase(value(data, "type"))) {
                int appointmentId = parseInt(value(data, "appointmentId"));
                if (appointmentId > 0) requestCode = 48000 + appointmentId;
            }

            NotificationManagerCompat.from(this).notify(requestCode, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "Heads-up display failed", e);
        }
    }

    /**
     * Missing keys and a null map both give an empty string, so callers can test isEmpty without
     * null checks.
     */
    private static String value(Map<String, String> data, String key) {
        if (data == null) return "";
        String v = data.get(key);
        return v == null ? "" : v.trim();
    }

    /**
     * Empty, non-numeric or out-of-range input gives 0, which callers treat as no id.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Each star gets request code notificationId + 400 + stars, so the five broadcasts are
     * separate PendingIntents. Intents to the same receiver differing only in extras would
     * otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would give every star the last
     * stars value.
     */
    private void bindRatingStars(
            RemoteViews views,
            String ratingToken,
            int notificationId,
            int appointmentId,
            int ratingId,
            boolean isDoctorRating) {
        // Ids are listed from five stars down, so index i maps to 5 - i stars.
        int[] starIds = new int[]{R.id.rating_5, R.id.rating_4, R.id.rating_3, R.id.rating_2, R.id.rating_1};
        for (int i = 0; i < starIds.length; i++) {
            int stars = 5 - i;
            Intent intent =
                    isDoctorRating
                            ? new Intent(this, EdoorDoctorRatingReceiver.class)
                            : new Intent(this, EdoorSupportRatingReceiver.class);
            if (isDoctorRating) {
                intent.putExtra("appointmentId", appointmentId);
            } else {
                intent.putExtra("ratingId", ratingId);
            }
            intent.putExtra("stars", stars);
            intent.putExtra("ratingToken", ratingToken);
            intent.putExtra("notificationId", notificationId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    notificationId + 400 + stars,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(starIds[i], pendingIntent);
        }
    }
}
