/*
 * Checks how a path or URL handed to MainActivity reaches the WebView. The portal login page loads
 * first, and the target opens only after that page reports finished. Only URLs under SITE_BASE are
 * opened, each with an edoorDeepLink=1 marker added to its query.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DeepLinkTest extends AppTestCase {

    private String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void tappedPathOpensInTheWebViewOnceThePortalPageIsReady() {
        MainActivity activity = launch(mainIntent().putExtra("appPath", "/Patient/Appointments"));
        // The path must outlive the process: only the saved copy is left.
        CyteToApp.pendingPushUrl = null;
        idleFor(100);
        // Until the login page reports finished, the stored path is held back and the login URL
        // stays loaded.
        assertEquals(CyteToApp.LOGIN_URL, loaded(activity));

        pageFinished(activity, CyteToApp.LOGIN_URL);
        idleFor(200);
        // A path with no query gets the marker after "?".
        assertEquals(CyteToApp.SITE_BASE + "/Patient/Appointments?edoorDeepLink=1", loaded(activity));
    }

    @Test
    public void laterTapOpensAtOnceAndUrlsOffThePortalAreIgnored() {
        ActivityController<MainActivity> controller = launchController(mainIntent());
        MainActivity activity = controller.get();
        pageFinished(activity, CyteToApp.LOGIN_URL);
        idleFor(200);

        // A URL off the portal host is dropped, so the page loaded earlier stays.
        controller.newIntent(mainIntent().putExtra("url", "https://elsewhere.example/phish"));
        idleFor(200);
        assertEquals(CyteToApp.LOGIN_URL, loaded(activity));

        controller.newIntent(mainIntent().putExtra("url", CyteToApp.SITE_BASE + "/Chat/Room?id=4"));
        idleFor(200);
        // The URL already has a query, so the marker is joined with "&".
        assertEquals(CyteToApp.SITE_BASE + "/Chat/Room?id=4&edoorDeepLink=1", loaded(activity));
    }
}
