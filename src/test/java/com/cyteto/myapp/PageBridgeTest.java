/*
 * Checks the page bridge's version and update calls and its page memory. Each of the three update
 * paths opens the app's store listing. cancelAppUpdate goes to EdoorAppUpdateHelper.cancel, which
 * is empty. rememberPage stores a URL only when it is a portal page other than login.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;

public class PageBridgeTest extends AppTestCase {

    @Test
    public void pageReadsTheVersionAndUpdatesThroughTheStoreListing() throws Exception {
        MainActivity.EdoorPushBridge page = pageBridge(launch(mainIntent()));
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(installed.versionName, page.getAppVersionName());
        assertEquals(installed.versionCode, page.getAppVersionCode());
        assertTrue(page.isPlayStoreDistribution());

        page.openPlayStoreForUpdate();
        page.downloadAndInstallAppUpdate("https://example.invalid/app.apk");
        page.shareAppApk();
        // Each of the three calls started its own store intent, so three intents are read in
        // order.
        for (int i = 0; i < 3; i++) {
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.cyteto.myapp", store.getDataString());
        }
        // Nothing is running to cancel; the call must simply return.
        page.cancelAppUpdate();
    }

    @Test
    public void rememberPageKeepsOnlyPortalPagesOutsideLogin() {
        MainActivity.EdoorPushBridge page = pageBridge(launch(mainIntent()));
        page.rememberPage(CyteToApp.SITE_BASE + "/Patient/Home");
        page.rememberPage(CyteToApp.LOGIN_URL);
        page.rememberPage("https://elsewhere.example/Patient/Home");
        // The login URL and the off-portal URL were not stored, so the first page is still the one
        // saved.
        assertEquals(CyteToApp.SITE_BASE + "/Patient/Home",
                app.getSharedPreferences("edoor_navigation", 0).getString("last_url", null));
    }
}
