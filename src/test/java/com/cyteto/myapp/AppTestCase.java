/*
 * Base class for every test here, run by RobolectricTestRunner. Before each test, setUpHost pauses
 * frames, registers a WebView package, clears two CyteToApp statics and makes a fresh portal
 * directory. The helpers then start activities and portals, write served files, route MediaStore
 * writes, deliver FCM messages and move the main looper. Anything started through launch,
 * launchController, start or portal is recorded, so tearDownHost can close it after the test.
 * portal() and servedFile need the portalFiles directory, so they only work once setUpHost has
 * run.
 */
package com.cyteto.myapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.cyteto.portal.PortalStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

/** The host's side of each test: the WebView package, activity lifecycles, the looper, the portal. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    /**
     * A new temporary directory for each test: servedFile writes into it and each PortalStandIn
     * serves from it, so one test's files never reach another's portal.
     */
    protected Path portalFiles;
    private final List<ActivityController<?>> launched = new ArrayList<>();
    private final List<PortalStandIn> portals = new ArrayList<>();

    /**
     * Resets the CyteToApp statics that tests set or read, so an active call or a pending URL from
     * an earlier test cannot change this one.
     */
    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The splash animates forever; frames then come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // Gives ShadowWebView a current WebView package to report to app code that asks which
        // WebView is installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        CyteToApp.activeVideoAppointmentId = 0;
        CyteToApp.pendingPushUrl = null;
        portalFiles = Files.createTempDirectory("portal");
    }

    @After
    public void tearDownHost() {
        // Each controller is taken down in turn; a failure is swallowed so the remaining
        // activities and every portal are still closed.
        for (ActivityController<?> c : launched) {
            try { c.pause().stop().destroy(); } catch (Exception ignored) {}
        }
        for (PortalStandIn p : portals) p.close();
    }

    protected PortalStandIn portal() throws Exception {
        PortalStandIn p = PortalStandIn.start(portalFiles);
        portals.add(p);
        return p;
    }

    /**
     * Fills byte i with i*31 plus the name's length, cut to a byte. For "files/rx-9.pdf" (14
     * characters) that gives 14, 45, 76, … so a shifted or truncated copy fails assertArrayEquals.
     * It creates parent folders so nested names work, and returns the bytes for comparison.
     */
    protected byte[] servedFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + name.length());
        Path file = portalFiles.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        return bytes;
    }

    /** Where the next MediaStore download's bytes land, as ShadowContentResolver numbers inserts. */
    protected ByteArrayOutputStream downloadSlot(int insertNumber) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        resolver.registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + insertNumber), out);
        return out;
    }

    protected MainActivity launch(Intent intent) {
        return launchController(intent).get();
    }

    protected ActivityController<MainActivity> launchController(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before returning.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(c);
        return c;
    }

    protected Intent mainIntent() {
        return new Intent(app, MainActivity.class);
    }

    /**
     * The same object the page reaches as EdoorNativePush, so calling it here does what a page
     * script would do.
     */
    protected static MainActivity.EdoorPushBridge pageBridge(MainActivity activity) {
        return (MainActivity.EdoorPushBridge) shadowOf(webView(activity)).getJavascriptInterface("EdoorNativePush");
    }

    /**
     * Only the most recent evaluateJavascript call is kept, so assertions must follow the script
     * they check.
     */
    protected static String lastScript(MainActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** FCM's delivery of a data message. */
    protected void deliverFcm(String... keyValues) {
        // Takes key,value pairs in turn; an odd count runs past the array and throws.
        android.os.Bundle data = new android.os.Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(EdoorFirebaseMessagingService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
    }

    protected android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    protected <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        launched.add(c);
        return c.get();
    }

    protected static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The WebView's part when a page has loaded: its client hears onPageFinished. */
    protected static void pageFinished(MainActivity activity, String url) {
        WebView view = webView(activity);
        // Robolectric loads no pages, so the test calls the client's onPageFinished itself to tell
        // the app a page is done.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** Moves the clock in frame steps, so animations see each frame on the way. */
    protected static void idleFor(long millis) {
        // With frames paused, the clock only moves here. 40 ms, for example, runs as 15, 15 and 10
        // ms, and each step lets one frame through.
        for (long step = 0; step < millis; step += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(15, millis - step)));
        }
    }

    /** Runs the main looper until background work has made the condition true. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 15 s limit is wall-clock time, since the work runs on real background threads. Each
        // round moves fake time by 15 ms, then sleeps 25 ms of real time.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // A frame must come too: a pending layout pass holds back everything posted after it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        // The condition is checked once more after the deadline; if it is still false, the test
        // fails naming what it waited for.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
