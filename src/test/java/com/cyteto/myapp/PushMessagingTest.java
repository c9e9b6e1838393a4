/*
 * Drives the app's push handling under Robolectric: each test hands a data message to the
 * messaging service through the base class's deliverFcm, given as alternating keys and values. It
 * then inspects what the shadow notification manager holds, the PendingIntents behind taps, the
 * toasts, and, where a portal server was started, the requests that server recorded. Custom-view
 * buttons are pressed by inflating the notification's RemoteViews in tap. A toast is the only
 * signal that a download or rating has finished, so each tap is followed by waitFor on a toast
 * before anything is asserted.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.cyteto.portal.PortalStandIn;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class PushMessagingTest extends AppTestCase {

    /**
     * Lists the notifications currently posted, read from the shadow of the manager that
     * notifications() returns; cancelled ones drop out, which is how the tests check that a
     * notification was dismissed.
     */
    private List<Notification> posted() {
        return shadowOf(notifications()).getAllNotifications();
    }

    /** A tap on a button of the notification's custom view, as the system UI makes it. */
    private void tap(Notification notification, int buttonId) {
        // RemoteViews.apply inflates the layout into a throwaway parent and binds each view's
        // click PendingIntent, so performClick fires what the button would; a notification whose
        // contentView is null throws here, so only custom-layout notifications can be tapped.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        shown.findViewById(buttonId).performClick();
    }

    @Test
    public void newTokenIsWhatThePageReads() {
        // Two separate service instances, the second given a whitespace-only token: the page later
        // reading the first token shows the token outlives the service object and a blank one does
        // not overwrite it.
        Robolectric.setupService(EdoorFirebaseMessagingService.class).onNewToken("fcm-token-1");
        Robolectric.setupService(EdoorFirebaseMessagingService.class).onNewToken("  ");
        MainActivity activity = launch(mainIntent());
        assertEquals("fcm-token-1", pageBridge(activity).getFcmToken());
    }

    @Test
    public void alertPostsHeadsUpWhoseTapOpensThePath() {
        deliverFcm("title", "Appointment confirmed", "body", "See you at 10:00", "appPath", "/Patient/Appointments");

        Notification alert = posted().get(0);
        assertEquals(CyteToApp.ALERT_CHANNEL_ID, alert.getChannelId());
        assertEquals("Appointment confirmed", alert.extras.getString(Notification.EXTRA_TITLE));
        // The tap must open MainActivity explicitly and carry the message's appPath unchanged as
        // the extra of the same name.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/Patient/Appointments", open.getStringExtra("appPath"));
    }

    @Test
    public void paymentConfirmedReplacesByAppointmentAndEmptyOrOneSignalMessagesPostNothing() {
        // Both messages carry appointmentId 12, so they get the same notification id and the
        // second replaces the first; 48012 is the id the test expects for that appointment.
        deliverFcm("title", "Paid", "type", "PaymentConfirmed", "appointmentId", "12");
        deliverFcm("title", "Paid again", "type", "PaymentConfirmed", "appointmentId", "12");
        assertEquals(1, posted().size());
        assertNotNull(shadowOf(notifications()).getNotification(48012));

        // A message with no title or body, and one carrying a custom field, must each post
        // nothing, so the count stays at the one payment notification.
        deliverFcm("appPath", "/Patient/Appointments");
        deliverFcm("title", "From OneSignal", "custom", "{\"i\":\"x\"}");
        assertEquals(1, posted().size());
    }

    @Test
    public void prescriptionButtonDownloadsThePdfAndDismisses() throws Exception {
        // The portal is started before delivery so the download can succeed; servedFile gives the
        // 3000 bytes placed at that path, and the stream from downloadSlot(1) is compared with
        // them after the tap.
        PortalStandIn portal = portal();
        byte[] pdf = servedFile("files/rx-5.pdf", 3000);
        ByteArrayOutputStream saved = downloadSlot(1);
        // downloadUrl is a path, not a full URL; the portal's record of the GET at the end shows
        // the app resolved it against the portal.
        deliverFcm("title", "Prescription ready", "body", "Dr. Rao", "downloadUrl", "/files/rx-5.pdf",
                "fileName", "rx-5.pdf");

        Notification rx = posted().get(0);
        assertEquals(CyteToApp.RX_CHANNEL_ID, rx.getChannelId());
        // Prescription messages get their own channel and the notification_rx custom layout, which
        // is what gives tap a download button to press.
        assertEquals(R.layout.notification_rx, rx.contentView.getLayoutId());
        tap(rx, R.id.rx_download);
        waitFor("download", () -> "Prescription downloaded".equals(ShadowToast.getTextOfLatestToast()));

        assertArrayEquals(pdf, saved.toByteArray());
        // The first MediaStore insert must carry the message's fileName and a PDF MIME type, and a
        // successful download cancels the notification.
        ShadowContentResolver.InsertStatement insert =
                shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals("rx-5.pdf", insert.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", insert.getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("/files/rx-5.pdf", portal.received().get(0).path);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void openPrescriptionLinkOpensInTheAppInsteadOfDownloading() {
        // A downloadUrl on the site's own base that points at the OpenPrescription page is handled
        // as a page link: the tap opens the activity with the path and query, site base removed,
        // as appPath instead of downloading.
        deliverFcm("title", "Prescription", "downloadUrl",
                CyteToApp.SITE_BASE + "/Patient/OpenPrescription?id=5");
        PendingIntent tap = posted().get(0).contentIntent;
        assertTrue(shadowOf(tap).isActivityIntent());
        assertEquals("/Patient/OpenPrescription?id=5", shadowOf(tap).getSavedIntent().getStringExtra("appPath"));
    }

    @Test
    public void doctorRatingStarPostsTokenAndStarsThenThanksAndCancels() throws Exception {
        PortalStandIn portal = portal();
        deliverFcm("title", "Rate your visit", "body", "Dr. Rao", "type", "doctor_rating",
                "appointmentId", "7", "ratingToken", "rate-tok");
        Notification rating = posted().get(0);
        // doctor_rating messages use the notification_rating layout; pressing its rating_4 button
        // must send four stars.
        assertEquals(R.layout.notification_rating, rating.contentView.getLayoutId());

        tap(rating, R.id.rating_4);
        waitFor("rating", () -> ShadowToast.getTextOfLatestToast() != null);

        // The thanks toast names both the star count and the rating kind, and the portal's record
        // shows the POST went to the doctor path with the message's ratingToken.
        assertEquals("Thank you — your 4 star doctor rating was submitted.", ShadowToast.getTextOfLatestToast());
        PortalStandIn.Received posted = portal.received().get(0);
        assertEquals(PortalStandIn.DOCTOR_RATING_PATH, posted.path);
        assertEquals("rate-tok", posted.token);
        assertEquals(4, posted.stars);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void supportRatingPostsToItsEndpointAndFailuresKeepTheNotification() throws Exception {
        deliverFcm("title", "Rate support", "type", "support_rating", "ratingId", "0", "ratingToken", "t");
        // ratingId 0 gives a plain notification with no custom view, so there are no star buttons;
        // it is cleared so the next posted().get(0) finds the new notification.
        assertNull(posted().get(0).contentView);
        notifications().cancelAll();

        // Portal unreachable: the rating fails and stays to retry.
        deliverFcm("title", "Rate support", "type", "support_rating", "ratingId", "3", "ratingToken", "sup-tok");
        // No portal is running yet, so the POST fails; the failure toast shows and the
        // notification stays for another try.
        tap(posted().get(0), R.id.rating_2);
        waitFor("failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Rating could not be sent. Open the app and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, posted().size());

        PortalStandIn portal = portal();
        // Without this reset the failure toast still shown would satisfy the waitFor below at
        // once.
        ShadowToast.reset();
        tap(posted().get(0), R.id.rating_2);
        waitFor("thanks", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Thank you — your 2 star support rating was submitted.", ShadowToast.getTextOfLatestToast());
        // support_rating posts to its own path, and success cancels the notification.
        assertEquals(PortalStandIn.SUPPORT_RATING_PATH, portal.received().get(0).path);
        assertTrue(posted().isEmpty());

        // A blank token is never sent.
        deliverFcm("title", "Rate", "type", "doctor_rating", "appointmentId", "8", "ratingToken", " ");
        // With a whitespace-only ratingToken the failure toast shows, the portal still holds only
        // the one earlier rating, and the notification is kept.
        ShadowToast.reset();
        tap(posted().get(0), R.id.rating_5);
        waitFor("blank token", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Rating could not be sent. Open the app and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, portal.received().size());
        assertEquals(1, posted().size());
    }
}
