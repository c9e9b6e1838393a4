/*
 * Checks the two ways a UPI payment leaves the page. The first is the Android JavaScript
 * interface, whose bridge lists the installed apps that handle a upi link and opens the one
 * chosen. The second is the WebView client, which sends upi links to a payment app and keeps site
 * links in the page. Payment apps are faked by registering packages whose activity filters VIEW
 * intents on the upi scheme, and coming back from the payment app is played by cycling the
 * activity's lifecycle.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class UpiTest extends AppTestCase {

    /**
     * The same link is used in every call and must reach the started app unchanged as its data.
     */
    private static final String PAY = "upi://pay?pa=clinic@bank&am=500.00&cu=INR";

    /**
     * Registers a package with a label and a PayActivity whose filter (VIEW, DEFAULT, scheme upi)
     * makes the package manager resolve upi links to it; the label is what the bridge reports as
     * appName.
     */
    private void installUpiApp(String packageName, String label) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName pay = new ComponentName(packageName, packageName + ".PayActivity");
        pm.addActivityIfNotPresent(pay);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        pm.addIntentFilterForActivity(pay, filter);
    }

    @Test
    public void cashfreeListsUpiAppsOpensTheChosenOneAndVerifiesOnReturn() throws Exception {
        installUpiApp("com.first.upi", "First Pay");
        installUpiApp("com.second.upi", "Second Pay");
        org.robolectric.android.controller.ActivityController<MainActivity> controller = launchController(mainIntent());
        MainActivity activity = controller.get();
        EdoorCashfreeBridge cashfree =
                (EdoorCashfreeBridge) shadowOf(webView(activity)).getJavascriptInterface("Android");

        // Both fake apps are listed, each with its label as appName.
        JSONArray apps = new JSONArray(cashfree.getAppList(PAY));
        assertEquals(2, apps.length());
        assertTrue(apps.toString().contains("\"appName\":\"Second Pay\""));

        assertTrue(cashfree.openApp(PAY, "com.second.upi"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.second.upi", started.getComponent().getPackageName());
        assertEquals(PAY, started.getDataString());

        // Stopping and restarting the activity plays the user coming back from the payment app;
        // after a short idle the activity must have run window.showVerifyUI() in the page.
        controller.pause().stop();
        controller.restart().start().resume();
        idleFor(50);
        assertTrue(lastScript(activity).contains("window.showVerifyUI()"));
    }

    @Test
    public void pageUpiLinksGoToTheUpiAppOthersStayInThePage() throws Exception {
        installUpiApp("com.first.upi", "First Pay");
        MainActivity activity = launch(mainIntent());
        WebView view = webView(activity);
        EdoorWebViewClient client = (EdoorWebViewClient) shadowOf(view).getWebViewClient();

        // true means the client took the link itself, and with one app installed it starts an
        // intent naming that app's package; the site URL returns false and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, PAY));
        assertEquals("com.first.upi",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getPackageName());
        assertFalse(client.shouldOverrideUrlLoading(view, CyteToApp.SITE_BASE + "/Patient/Payments"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
