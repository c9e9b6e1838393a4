/*
 * Handles a star rating chosen from a notification action. onReceive reads the rated id, stars,
 * token and notification id from the intent, then a worker thread posts the token and stars as
 * JSON, cancels the notification on success and shows a result toast on the main thread. goAsync
 * keeps the broadcast alive until the worker calls finish. The package-private constructor lets
 * the same flow use another id extra, endpoint and wording in the toast.
 */
package com.cyteto.myapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Submits a 1-5 star doctor rating chosen from a notification as a JSON POST.
 */
public class EdoorDoctorRatingReceiver extends BroadcastReceiver {

    /** The support receiver posts the same way, to its own endpoint and under its own id extra. */
    private final String idExtra;
    private final String submitUrl;
    private final String ratingKind;

    /**
     * The public no-argument constructor is what the system uses to create a receiver declared in
     * the manifest.
     */
    public EdoorDoctorRatingReceiver() {
        this("appointmentId", "https://portal.clinicapp.example/Patient/SubmitDoctorRatingFromPush", "doctor");
    }

    EdoorDoctorRatingReceiver(String idExtra, String submitUrl, String ratingKind) {
        this.idExtra = idExtra;
        this.submitUrl = submitUrl;
        this.ratingKind = ratingKind;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // goAsync must be called inside onReceive; the returned PendingResult is finished by the
        // worker thread once it has done its work.
        final PendingResult pendingResult = goAsync();
        // Missing extras default to 0, which fails the ratedId and star checks, so no request is
        // sent.
        final int ratedId = intent == null ? 0 : intent.getIntExtra(idExtra, 0);
        final int stars = intent == null ? 0 : intent.getIntExtra("stars", 0);
        // getStringExtra returns null when the extra is absent; submitRating treats null like a
        // blank token.
        final String ratingToken = intent == null ? "" : intent.getStringExtra("ratingToken");
        final int notificationId = intent == null ? 0 : intent.getIntExtra("notificationId", 0);

        new Thread(() -> {
            // ratedId and the 1-5 range only gate the request. The posted body carries just
            // the token and stars.
            boolean ok = ratedId > 0 && stars >= 1 && stars <= 5 && submitRating(ratingToken, stars);
            // A notification id of 0 is taken to mean there is no notification to dismiss.
            if (ok && notificationId != 0) {
                NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) manager.cancel(notificationId);
            }

            // The worker thread has no looper, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(
                    context.getApplicationContext(),
                    ok
                        ? "Thank you — your " + stars + " star " + ratingKind + " rating was submitted."
                        : "Rating could not be sent. Open the app and try again.",
                    Toast.LENGTH_LONG
                ).show()
            );
            pendingResult.finish();
        }, "edoor-doctor-rating").start();
    }

    private boolean submitRating(String ratingToken, int stars) {
        // A null or blank token returns false without any network call.
        if (ratingToken != null && !ratingToken.trim().isEmpty()) {
            return post(
                submitUrl,
                ratingToken,
                stars
            );
        }
        return false;
    }

    private boolean post(String url, String token, int stars) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            JSONObject payload = new JSONObject();
            payload.put("token", token);
            payload.put("stars", stars);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header instead of chunking the body.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 counts as failure, for example 400 or 500 returns
            // false.
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
