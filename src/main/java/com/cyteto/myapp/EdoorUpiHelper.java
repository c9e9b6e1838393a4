/*
 * Recognises payment links by their lowercase scheme prefix and launches an installed app that can
 * handle them. The link is opened either as a plain view intent, or through openUpiApp, which pins
 * the intent to one resolved activity and hands it to MainActivity.startUpiPayment. Both launch
 * paths first check that some activity resolves the link, and they return false instead of
 * throwing. openUpiApp falls back to openUpiUrl whenever its own lookup finds nothing or fails.
 */
package com.cyteto.myapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class EdoorUpiHelper {
    static final int UPI_REQUEST_CODE = 1000;
    private static final String TAG = "EdoorUpi";
    private static final List<String> UPI_SCHEME_PREFIXES = Arrays.asList(
            "upi://pay",
            "tez://",
            "gpay://",
            "paytmmp://",
            "phonepe://",
            "amazonpay://",
            "credpay://",
            "bhim://",
            "navipay://",
            "mobikwik://",
            "myairtel://",
            "popclubapp://",
            "super://",
            "kiwi://",
            "simplypayupi://",
            "whatsapp-consumer://",
            "postpe://",
            "tnupi://"
    );

    private EdoorUpiHelper() {
    }

    static boolean isUpiUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        for (String prefix : UPI_SCHEME_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static boolean openUpiUrl(Context context, String url) {
        // Links that are not payment links are refused here as well, so callers may pass any URL.
        if (context == null || !isUpiUrl(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Querying first lets the method log a warning and return false when no app handles
            // the scheme, rather than depending on startActivity to throw.
            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
            if (apps == null || apps.isEmpty()) {
                Log.w(TAG, "No UPI app found for " + url);
                return false;
            }
            // NEW_TASK is required when the context is not an Activity, for example a WebView's
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open UPI url", e);
            return false;
        }
    }

    /**
     * Unlike openUpiUrl, this method does not call isUpiUrl, so any non-blank URL is resolved.
     * When nothing resolves, it falls through to openUpiUrl, which then applies the prefix check.
     */
    static boolean openUpiApp(MainActivity activity, String packageName, String url) {
        if (activity == null || url == null || url.trim().isEmpty()) {
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            final PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
            if (apps == null || apps.isEmpty()) {
                return openUpiUrl(activity, url);
            }

            ResolveInfo selected = null;
            // A null or blank packageName, or one that names no resolved activity, falls back to
            // the first resolved activity. For example, EdoorWebViewClient passes null, which
            // always picks apps.get(0).
            if (packageName != null && !packageName.trim().isEmpty()) {
                for (ResolveInfo app : apps) {
                    if (packageName.equals(app.activityInfo.packageName)) {
                        selected = app;
                        break;
                    }
                }
            }
            if (selected == null) {
                selected = apps.get(0);
            }

            // Setting an explicit component skips the system's app chooser.
            intent.setClassName(selected.activityInfo.packageName, selected.activityInfo.name);
            activity.startUpiPayment(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open UPI app", e);
            // Any failure, including one thrown by startUpiPayment, is retried as an unpinned view
            // intent.
            return openUpiUrl(activity, url);
        }
    }
}
