/*
 * JavaScript bridge for a WebView payment page: getAppList asks the package manager which
 * installed activities can view a payment URL and returns them as a JSON array string of appName
 * and appPackage pairs, and openApp hands the chosen package and URL to EdoorUpiHelper.
 */
package com.cyteto.myapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class EdoorCashfreeBridge {

    private final MainActivity activity;

    public EdoorCashfreeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getAppList(String url) {
        JSONArray appList = new JSONArray();
        // A null or blank URL yields "[]" without querying the package manager.
        if (url == null || url.trim().isEmpty()) return appList.toString();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager pm = activity.getPackageManager();
            for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
                JSONObject obj = new JSONObject();
                obj.put(
                    "appName",
                    pm.getApplicationLabel(ri.activityInfo.applicationInfo).toString()
                );
                obj.put("appPackage", ri.activityInfo.packageName);
                appList.put(obj);
            }
        } catch (Exception ignored) {}
        return appList.toString();
    }

    @JavascriptInterface
    public boolean openApp(String url, String appPackage) {
        return EdoorUpiHelper.openUpiApp(activity, appPackage, url);
    }
}
