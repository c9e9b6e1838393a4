/*
 * Extends the Capacitor bridge client to send payment links to installed apps and to set up the
 * native shell after each page load. Both shouldOverrideUrlLoading overloads try handleUpiUrl
 * first and otherwise defer to the bridge. onPageFinished flushes cookies and stores the last
 * in-app URL in the "edoor_navigation" preferences. It then injects a script that marks the page
 * as native and registers the push token, and finally schedules onAppPageReady for app pages.
 */
package com.cyteto.myapp;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class EdoorWebViewClient extends BridgeWebViewClient {
    private static final String APP_BASE_URL = CyteToApp.SITE_BASE;
    private static final String DEV_HTTP_HOST = "192.168.1.2";

    /**
     * May be null; handleUpiUrl then opens the link through the WebView's own context.
     */
    private final MainActivity mainActivity;
    private final Runnable onAppPageReady;

    public EdoorWebViewClient(Bridge bridge, MainActivity mainActivity, Runnable onAppPageReady) {
        super(bridge);
        this.mainActivity = mainActivity;
        this.onAppPageReady = onAppPageReady;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null && request.getUrl() != null && handleUpiUrl(view, request.getUrl().toString())) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (handleUpiUrl(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Returns true only when a payment link was actually opened, so a link no app can handle still
     * reaches the bridge's default handling.
     */
    private boolean handleUpiUrl(WebView view, String url) {
        if (!EdoorUpiHelper.isUpiUrl(url)) {
            return false;
        }

        if (mainActivity != null) {
            // The activity is marked before the launch result is known, so the mark is set whether
            // or not an app opens.
            mainActivity.markUpiPaymentStarted();
            return EdoorUpiHelper.openUpiApp(mainActivity, null, url);
        }

        return EdoorUpiHelper.openUpiUrl(view != null ? view.getContext() : null, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Flushing writes this page's cookies to persistent storage instead of leaving them only
        // in memory.
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
        try {
            // URLs containing /security/login are skipped, so the saved last_url is never a login
            // page.
            if (url != null && url.startsWith(APP_BASE_URL)
                    && !url.toLowerCase().contains("/security/login")
                    && isAppPage(url)) {
                view.getContext().getApplicationContext()
                    .getSharedPreferences("edoor_navigation", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_url", url)
                    .apply();
            }
        } catch (Exception ignored) {}
        // The script tags the document as native and refreshes the fingerprint and chat UI if
        // those page hooks exist. When a current-user-id meta tag and the push bridge are both
        // present, it logs the user into push and polls for the FCM token up to 26 times, 800 ms
        // apart, before posting it. An app-update check follows 1.2 s later, only on that same
        // path.
        view.evaluateJavascript("(function(){document.documentElement.classList.add('edoor-native');if(document.body){document.body.classList.add('edoor-native');}window.__edoorNativeApp=true;if(window.edoorNative&&window.edoorNative.refreshFingerprintState){window.edoorNative.refreshFingerprintState().then(function(){if(window.__edoorSyncFingerprintUi){window.__edoorSyncFingerprintUi();}}).catch(function(){});}if(window.EdoorChatSupport&&typeof window.EdoorChatSupport.syncChatPageShell==='function'){try{window.EdoorChatSupport.syncChatPageShell();}catch(_){}}var m=document.querySelector('meta[name=\"current-user-id\"]');if(!m||!m.content||!window.EdoorNativePush){return;}window.EdoorNativePush.login(m.content);var trySend=function(n){var t=window.EdoorNativePush.getFcmToken?window.EdoorNativePush.getFcmToken():'';if(!t){if(n<25){setTimeout(function(){trySend(n+1);},800);}return;}fetch('/Notifications/RegisterAndroidDevice',{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/json'},body:JSON.stringify({token:t,platform:'android'})}).catch(function(){});};trySend(0);if(window.edoorAppUpdate&&typeof window.edoorAppUpdate.check==='function'){setTimeout(function(){window.edoorAppUpdate.check(false);},1200);}})();", null);
        if (onAppPageReady != null && isAppPage(url)) {
            // Posted to the view's thread 80 ms later, and only for pages that isAppPage accepts.
            view.postDelayed(onAppPageReady, 80);
        }
    }

    private boolean isAppPage(String url) {
        if (url == null || url.isEmpty()) return false;
        String lower = url.toLowerCase();
        if (lower.startsWith("about:") || lower.startsWith("file:")) return false;
        // With a configured base, only URLs under it count. With an empty base, path markers
        // decide instead, so a path such as /doctor/list counts. about: and file: pages are
        // excluded in both cases.
        if (!APP_BASE_URL.isEmpty()) {
            return lower.startsWith(APP_BASE_URL.toLowerCase());
        }
        return lower.contains("/security/login")
            || lower.contains("/home/")
            || lower.contains("/doctor/")
            || lower.contains("/patient/")
            || lower.contains("/admin/")
            || lower.contains("/support/")
            || lower.contains("/chat/")
            || lower.contains("/profile/");
    }
}
