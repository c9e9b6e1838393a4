/*
 * Runs in the foreground during an incoming call, playing a looping ringtone and a repeating
 * vibration until the service is stopped. start packs the call details into extras. onStartCommand
 * checks them, posts the notifier's notification as the foreground notification, and starts sound
 * and vibration. It then either asks MainActivity to show its in-app overlay or launches the
 * full-screen call screen. The mediaPlayer and vibrator fields hold the live resources; each start
 * releases the previous ones first, and onDestroy (reached through stop) releases them and cancels
 * both notification ids.
 */
package com.cyteto.myapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Keeps incoming call ringing + vibrating until accept/decline.
 */
public class EdoorIncomingCallRingService extends Service {

    /**
     * This id differs from the notifier's 91001, so the foreground notification and a tray-only
     * notification use separate slots.
     */
    public static final int NOTIFICATION_ID = 91002;

    /**
     * The pattern is: wait 0 ms, vibrate 900 ms, pause 500 ms, and so on. Passing repeat index 0
     * below loops the whole pattern from the start. The notification builder uses the same
     * pattern.
     */
    private static final long[] VIBRATE_PATTERN = {0, 900, 500, 900, 500, 900};

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    public static void start(
            Context context,
            int appointmentId,
            String callerName,
            String title,
            String body,
            String launchPath) {
        // This is the same guard that onStartCommand applies, so a call without a positive id
        // never starts the service.
        if (context == null || appointmentId <= 0) return;
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, EdoorIncomingCallRingService.class);
        intent.putExtra("appointmentId", appointmentId);
        intent.putExtra("callerName", callerName == null ? "" : callerName);
        intent.putExtra("title", title == null ? "" : title);
        intent.putExtra("body", body == null ? "" : body);
        // An empty path is normalized later in buildNotification.
        intent.putExtra(EdoorIncomingCallNotifier.EXTRA_LAUNCH_PATH, launchPath == null ? "" : launchPath);
        try {
            // On Android 8 and later, startForegroundService obliges the service to call
            // startForeground promptly. onStartCommand does that before any other work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } catch (Exception ignored) {}
    }

    public static void stop(Context context) {
        if (context == null) return;
        try {
            context.getApplicationContext().stopService(
                    new Intent(context.getApplicationContext(), EdoorIncomingCallRingService.class));
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no call to ring for, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        int appointmentId = intent.getIntExtra("appointmentId", 0);
        String callerName = intent.getStringExtra("callerName");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String launchPath = intent.getStringExtra(EdoorIncomingCallNotifier.EXTRA_LAUNCH_PATH);

        // The id is checked again here because the extras are read back with a default of 0.
        if (appointmentId <= 0) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // callerName arrives already formatted by show, so building the notification here leaves
        // the label unchanged.
        Notification notification = EdoorIncomingCallNotifier.buildNotification(
                this, appointmentId, callerName, title, body, launchPath);

        try {
            // On Android 10 and later, a foreground service type is passed. If the typed call
            // throws, the untyped form is tried. If that also fails, the notification is posted
            // without foreground status and the service stops, so Accept and Decline still appear
            // but nothing rings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception ignored) {
            try {
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception e) {
                EdoorIncomingCallNotifier.showNotificationOnly(
                        this, appointmentId, callerName, title, body, launchPath);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Ringing and vibration start only after the service has gone foreground.
        startRingtone();
        startVibration();

        // Keep notification ringing — do NOT auto-stop (user must Accept or Decline).
        if (MainActivity.isAppInForeground()) {
            MainActivity.showIncomingCallOverlay(appointmentId, callerName);
        } else {
            // Open full-screen incoming UI immediately.
            EdoorIncomingCallNotifier.launchFullScreenActivity(
                    this, appointmentId, callerName, launchPath);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // ringing never resumes on its own.
        return START_NOT_STICKY;
    }

    /**
     * Any earlier player is released first so that repeated starts never overlap. The bundled
     * sound is tried first, then the device's default ringtone.
     */
    private void startRingtone() {
        stopRingtone();
        try {
            Uri ringtoneUri = Uri.parse(
                    "android.resource://" + getPackageName() + "/" + R.raw.edoor_call_ring);
            // Ringtone usage sends the sound through the ringer volume rather than media volume.
            // A prepared player ignores new attributes, so create takes them before preparing.
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // The attributes and a fresh session id are passed to create, so they apply before the
            // player is prepared.
            int sessionId = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
            mediaPlayer = MediaPlayer.create(this, ringtoneUri, null, attributes, sessionId);
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null, attributes, sessionId);
            }
            // When neither sound can be loaded, the method returns here and the call still
            // vibrates.
            if (mediaPlayer == null) return;

            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.start();
        } catch (Exception ignored) {}
    }

    /**
     * Any earlier vibration is cancelled before the new one starts. Repeat index 0 keeps the
     * waveform looping until cancel.
     */
    private void startVibration() {
        stopVibration();
        try {
            vibrator = getSystemVibrator();
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0));
            } else {
                vibrator.vibrate(VIBRATE_PATTERN, 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Android 12 and later expose the default vibrator through VibratorManager. Older versions use
     * the VIBRATOR_SERVICE lookup.
     */
    private Vibrator getSystemVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager =
                    (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }
        return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The player is released even when it is not playing, and the field is set to null, so a
     * second call does nothing.
     */
    private void stopRingtone() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
    }

    private void stopVibration() {
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception ignored) {}
            vibrator = null;
        }
    }

    /**
     * Both notification ids are cancelled because either one may be showing for this call.
     */
    @Override
    public void onDestroy() {
        stopRingtone();
        stopVibration();
        try {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
                nm.cancel(EdoorIncomingCallNotifier.NOTIFICATION_ID);
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
