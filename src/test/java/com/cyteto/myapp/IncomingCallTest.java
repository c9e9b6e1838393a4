/*
 * Follows an incoming video call from its FCM message to the ring service and its foreground
 * notification. From there the call goes to the call screen, to the page overlay or to the pending
 * call that MainActivity hands to the page. Also checks how the page switches call audio modes and
 * volume.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class IncomingCallTest extends AppTestCase {

    /**
     * A data message of type incoming_video_call. appointmentId travels as a string, and
     * callerIsDoctor "1" marks the caller as a doctor.
     */
    private void callArrives(int appointmentId) {
        deliverFcm("title", "Incoming video call", "type", "incoming_video_call",
                "appointmentId", String.valueOf(appointmentId), "callerName", "Sam", "callerIsDoctor", "1",
                "appPath", "/Patient/VideoCall?id=" + appointmentId);
    }

    /** The system's part: the ring service that the call alert started runs its start command. */
    private ServiceController<EdoorIncomingCallRingService> runRingService() {
        // Fails at once if the message started any other service, then runs the ring service's
        // start command as the system would.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EdoorIncomingCallRingService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(EdoorIncomingCallRingService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void callRingsWithItsNotificationAndOpensTheCallScreen() {
        // The player's attributes as its sound is loaded: a prepared player ignores later ones.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        AudioAttributes[] atLoad = new AudioAttributes[1];
        // The create listener keeps the player's shadow so the media info provider can read its
        // attributes when the source loads.
        ShadowMediaPlayer.setCreateListener((made, shadow) -> player[0] = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            atLoad[0] = player[0].getAudioAttributes();
            return new ShadowMediaPlayer.MediaInfo();
        });
        callArrives(31);
        ServiceController<EdoorIncomingCallRingService> ring = runRingService();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, atLoad[0].getUsage());

        // Later tests rely on this order: action 0 accepts and action 1 declines.
        Notification call = shadowOf(ring.get()).getLastForegroundNotification();
        assertEquals(CyteToApp.CALL_CHANNEL_ID, call.getChannelId());
        assertEquals("Accept Video", call.actions[0].title.toString());
        assertEquals("Decline", call.actions[1].title.toString());
        assertNotNull(call.fullScreenIntent);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        Intent screen = shadowOf(app).getNextStartedActivity();
        EdoorIncomingCallActivity shown = start(EdoorIncomingCallActivity.class, screen);
        // A doctor caller's name is shown with the "Doctor-" prefix.
        assertEquals("Doctor-Sam", ((TextView) shown.findViewById(R.id.incomingCallerName)).getText().toString());
        assertEquals("DO", ((TextView) shown.findViewById(R.id.incomingAvatar)).getText().toString());
        assertEquals("Accept", ((TextView) shown.findViewById(R.id.incomingAcceptBtn)).getText().toString());
    }

    @Test
    public void callForTheOpenCallIsDroppedAndAnAppInFrontGetsTheOverlay() {
        MainActivity activity = launch(mainIntent());
        pageBridge(activity).setActiveVideoCall(31);
        callArrives(31);
        // A call for the appointment the page already has open starts no ring service.
        assertNull(shadowOf(app).getNextStartedService());

        callArrives(32);
        runRingService();
        idleFor(50);
        // With MainActivity in front, the call is shown by script in the page and no call screen
        // activity is started.
        assertTrue(lastScript(activity).contains("window.EdoorIncomingCall.show(id,name)"));
        assertTrue(lastScript(activity).contains("var id=32;"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void acceptOnTheCallScreenStopsRingingAndHandsTheCallToThePage() {
        callArrives(41);
        runRingService();
        EdoorIncomingCallActivity screen = start(EdoorIncomingCallActivity.class, shadowOf(app).getNextStartedActivity());
        // Accept stops the ring service and saves the call as pending. The page receives it only
        // after MainActivity loads and its page finishes.
        screen.findViewById(R.id.incomingAcceptBtn).performClick();

        assertEquals(EdoorIncomingCallRingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(EdoorPendingVideoCall.hasPending(app));
        Intent open = shadowOf(screen).getNextStartedActivity();
        MainActivity activity = launch(open);
        pageFinished(activity, CyteToApp.LOGIN_URL);
        idleFor(2000);
        assertTrue(lastScript(activity).contains("var id=41;"));
        assertTrue(lastScript(activity).contains("window.startVideoCall(id,name,{incoming:true})"));

        // The page clears the saved call once it has taken it, so it is not offered again.
        pageBridge(activity).clearPendingVideoCall();
        assertFalse(EdoorPendingVideoCall.hasPending(app));
    }

    @Test
    public void declineFromTheNotificationClearsRingingAndAlerts() throws Exception {
        callArrives(51);
        Notification call = shadowOf(runRingService().get()).getLastForegroundNotification();
        call.actions[1].actionIntent.send();
        // Sending the decline intent only posts work, so the looper must move before the results
        // can be checked.
        idleFor(50);

        assertEquals(EdoorIncomingCallRingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertFalse(EdoorPendingVideoCall.hasPending(app));
    }

    @Test
    public void acceptFromTheNotificationSavesTheCallForMainActivity() throws Exception {
        callArrives(61);
        Notification call = shadowOf(runRingService().get()).getLastForegroundNotification();
        call.actions[0].actionIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Launching MainActivity from the accept intent saves the call and stops the ring service.
        launch(open);
        assertTrue(EdoorPendingVideoCall.hasPending(app));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void pageDrivesCallAudio() {
        MainActivity activity = launch(mainIntent());
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL);

        pageBridge(activity).beginCallAudio();
        assertEquals(android.media.AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // The earpiece volume is 85% of the maximum, but never below 1. With a maximum of 5, for
        // example, 5 × 0.85 = 4.25 gives 4.
        assertEquals(Math.max(1, (int) (max * 0.85f)), audio.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL));

        pageBridge(activity).setSpeakerphoneOn(true);
        assertTrue(audio.isSpeakerphoneOn());
        // Turning the speaker on raises the volume to the maximum.
        assertEquals(max, audio.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL));

        pageBridge(activity).endCallAudio();
        assertEquals(android.media.AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
