/*
 * Routes call audio between the earpiece and the loudspeaker and keeps a static flag saying
 * whether a call is active. beginCall puts the audio manager in communication mode and defaults to
 * the earpiece, setSpeakerphone switches the route during a call, and endCall releases the
 * communication device, turns the speakerphone off and restores normal mode. On Android 12+
 * routing also selects a matching device from the available communication devices, while the
 * speakerphone flag and voice call volume are set on every version. Failures are logged, never
 * thrown to the caller.
 */
package com.cyteto.myapp;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Android-only call speaker routing. Android 12+ uses AudioManager.setCommunicationDevice;
 * older versions fall back to legacy speakerphone APIs.
 */
public final class EdoorCallAudioHelper {

    private static final String TAG = "EdoorCallAudio";

    /**
     * Set only after beginCall's routing completes and cleared by endCall; setSpeakerphone never
     * changes it, and an exception inside endCall's try leaves it true.
     */
    private static boolean inCall;

    private EdoorCallAudioHelper() {}

    public static void beginCall(Context context) {
        AudioManager am = getAudioManager(context);
        if (am == null) {
            return;
        }
        try {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            routeToEarpiece(am);
            inCall = true;
            Log.d(TAG, "Call audio started (earpiece default)");
        } catch (Exception e) {
            Log.e(TAG, "beginCall failed", e);
        }
    }

    public static void setSpeakerphone(Context context, boolean on) {
        AudioManager am = getAudioManager(context);
        if (am == null) {
            return;
        }
        try {
            // The mode is set again on every toggle, so the route is applied in communication mode
            // even if beginCall was never called.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (on) {
                routeToSpeaker(am);
            } else {
                routeToEarpiece(am);
            }
            Log.d(TAG, "Speakerphone " + (on ? "ON" : "OFF"));
        } catch (Exception e) {
            Log.e(TAG, "setSpeakerphone failed", e);
        }
    }

    public static void endCall(Context context) {
        AudioManager am = getAudioManager(context);
        if (am == null) {
            // Cleared even when no AudioManager is available, so isInCall does not keep reporting
            // a call after endCall.
            inCall = false;
            return;
        }
        try {
            // clearCommunicationDevice exists only from API 31 (Android 12, S).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice();
            }
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
            inCall = false;
            Log.d(TAG, "Call audio ended");
        } catch (Exception e) {
            Log.e(TAG, "endCall failed", e);
        }
    }

    public static boolean isInCall() {
        return inCall;
    }

    private static AudioManager getAudioManager(Context context) {
        if (context == null) {
            return null;
        }
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static void routeToSpeaker(AudioManager am) {
        trySetCommunicationDevice(am, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        am.setSpeakerphoneOn(true);
        setVoiceCallVolume(am, true);
    }

    private static void routeToEarpiece(AudioManager am) {
        trySetCommunicationDevice(am, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        am.setSpeakerphoneOn(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice();
        }
        setVoiceCallVolume(am, false);
    }

    /**
     * Returns true only when a device of the requested type is listed and the system accepts it;
     * below Android 12 it returns false without trying. Neither caller uses the result.
     */
    private static boolean trySetCommunicationDevice(AudioManager am, int targetType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        try {
            for (AudioDeviceInfo device : am.getAvailableCommunicationDevices()) {
                if (device.getType() == targetType && am.setCommunicationDevice(device)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "setCommunicationDevice unavailable", e);
        }
        return false;
    }

    private static void setVoiceCallVolume(AudioManager am, boolean speaker) {
        try {
            int stream = AudioManager.STREAM_VOICE_CALL;
            int max = am.getStreamMaxVolume(stream);
            // Speaker gets full volume and earpiece 85% of it, truncated but at least 1: with max
            // 7, speaker is 7 and earpiece is (int) 5.95 = 5; with max 1, 0.85 truncates to 0 and
            // Math.max raises it to 1.
            int target = speaker ? max : Math.max(1, (int) (max * 0.85f));
            // Flags 0 change the volume without showing the system volume UI.
            am.setStreamVolume(stream, target, 0);
        } catch (Exception ignored) {
        }
    }
}
