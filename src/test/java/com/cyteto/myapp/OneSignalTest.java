/*
 * Checks OneSignal paths by driving the SDK's own entry points. A tap goes through
 * NotificationOpenedActivity with a built payload, and an arriving push is a c2dm RECEIVE
 * broadcast. Taps lead to MainActivity, the ring service or the prescription download service, and
 * login sets the OneSignal external id. The SDK's listeners from earlier tests also start
 * services, so startedService searches through them.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.onesignal.OneSignal;
import com.onesignal.notifications.activities.NotificationOpenedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OneSignalTest extends AppTestCase {

    /** A tap on a OneSignal notification, as its SDK's own tap entry receives it. */
    private void tapOneSignal(JSONObject additionalData, String actionId) throws Exception {
        // Each tap gets a fresh "i" value made from nanoTime, with the app's data under "a". Both
        // are packed as a JSON string in "custom".
        JSONObject custom = new JSONObject().put("i", "os-" + System.nanoTime()).put("a", additionalData);
        JSONObject payload = new JSONObject().put("custom", custom.toString()).put("title", "CyteTo").put("alert", "Hi");
        if (actionId != null) payload.put("actionId", actionId);
        Intent tap = new Intent(app, NotificationOpenedActivity.class)
                .putExtra("onesignalData", payload.toString())
                .putExtra("androidNotificationId", 700);
        Robolectric.buildActivity(NotificationOpenedActivity.class, tap).setup();
    }

    /** The next start of the given service; the SDK keeps listeners of earlier tests' apps too. */
    private Intent startedService(Class<?> service) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(service.getSimpleName(), () -> {
            // Drains started services until the wanted class turns up. Services of other classes
            // are thrown away, and later polls keep searching.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (service.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void tapOpensItsPathInTheApp() throws Exception {
        tapOneSignal(new JSONObject().put("appPath", "/Patient/Invoices"), null);
        waitFor("MainActivity", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity activity = launch(open);
        pageFinished(activity, CyteToApp.LOGIN_URL);
        idleFor(200);
        assertEquals(CyteToApp.SITE_BASE + "/Patient/Invoices?edoorDeepLink=1",
                shadowOf(webView(activity)).getLastLoadedUrl());

        // The page's login call sets the OneSignal external id to the value it gives.
        pageBridge(activity).login("patient-77");
        assertEquals("patient-77", OneSignal.getUser().getExternalId());
    }

    @Test
    public void callTapRingsAndDownloadButtonFetchesThePrescription() throws Exception {
        tapOneSignal(new JSONObject().put("type", "incoming_video_call").put("appointmentId", 88)
                .put("callerName", "Dr. Rao"), null);
        Intent ring = startedService(EdoorIncomingCallRingService.class);
        // appointmentId is read as an int, because the tap's data gave it as a number.
        assertEquals(88, ring.getIntExtra("appointmentId", 0));

        // The "download_rx" action id with a downloadUrl goes to the download service. The URL is
        // passed on relative, as given.
        tapOneSignal(new JSONObject().put("downloadUrl", "/files/rx-88.pdf").put("fileName", "rx-88.pdf"), "download_rx");
        Intent download = startedService(EdoorPrescriptionDownloadService.class);
        assertEquals("/files/rx-88.pdf", download.getStringExtra("downloadUrl"));
        assertEquals("rx-88.pdf", download.getStringExtra("fileName"));
    }

    @Test
    public void pushArrivingWhileTheAppIsInFrontIsShown() throws Exception {
        launch(mainIntent());
        // Sent as the push broadcast the SDK listens for, addressed to this package. A random "i"
        // makes it a new notification.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra("custom", new JSONObject().put("i", java.util.UUID.randomUUID().toString()).toString())
                .putExtra("title", "Lab report")
                .putExtra("alert", "Your report is ready")
                .putExtra("from", "123");
        app.sendBroadcast(push);
        waitFor("notification", () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals("Lab report", shadowOf(notifications()).getAllNotifications().get(0)
                .extras.getString(android.app.Notification.EXTRA_TITLE));
    }
}
