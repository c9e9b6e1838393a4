/*
 * Checks a plain launch: the login page with both JavaScript bridges, WebView settings, the three
 * notification channels with their sounds, and Firebase and OneSignal set up. It also times the
 * splash view against page readiness and checks the permission request that follows. The splash is
 * found among the decor view's direct children and counts as gone once it is removed from there.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import com.google.firebase.FirebaseApp;
import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

    private static View splash(MainActivity activity) {
        // Only direct children of the decor view are searched, so null means the splash has been
        // removed.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MedicalSplashView) return decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void launcherOpensThePortalLoginWithBothBridgesAndTheChannels() {
        MainActivity activity = launch(mainIntent());
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        WebView view = webView(activity);
        assertEquals(CyteToApp.LOGIN_URL, shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getJavascriptInterface("EdoorNativePush") instanceof MainActivity.EdoorPushBridge);
        assertTrue(shadowOf(view).getJavascriptInterface("Android") instanceof EdoorCashfreeBridge);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        assertNotNull(shadowOf(view).getDownloadListener());
        assertTrue(shadowOf(view).getWebChromeClient() instanceof EdoorWebChromeClient);

        assertNotNull(notifications().getNotificationChannel(CyteToApp.ALERT_CHANNEL_ID));
        NotificationChannel rx = notifications().getNotificationChannel(CyteToApp.RX_CHANNEL_ID);
        NotificationChannel call = notifications().getNotificationChannel(CyteToApp.CALL_CHANNEL_ID);
        // Each channel's sound URI ends with the raw resource id, so the test can check it without
        // knowing the full URI.
        assertTrue(rx.getSound().toString().endsWith("/" + R.raw.edoor_medical));
        assertTrue(call.getSound().toString().endsWith("/" + R.raw.edoor_call_ring));
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertTrue(OneSignal.isInitialized());

        // The splash stays at least 0.9 s, then fades once the portal page is ready.
        assertNotNull(splash(activity));
        pageFinished(activity, CyteToApp.LOGIN_URL);
        idleFor(600);
        // At 600 ms after the page finished, the splash has not faded out yet. By 1800 ms it has
        // been removed.
        assertNotNull(splash(activity));
        idleFor(1200);
        assertNull(splash(activity));
        // The list comparison also checks the order of the requested permissions.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO), asked);
    }

    @Test
    public void splashGoesAtItsLimitWhenNoPortalPageFinishes() {
        MainActivity activity = launch(mainIntent());
        // about:blank does not count as the portal page being ready, so only the time limit
        // removes the splash.
        pageFinished(activity, "about:blank");
        idleFor(3000);
        // The splash is still shown at 3 s and gone by 4.2 s, so its limit falls between the two.
        assertNotNull(splash(activity));
        idleFor(1200);
        assertNull(splash(activity));
    }
}
