/*
 * Hosts the Capacitor WebView app and connects it to native Android features: a splash overlay,
 * push deep links, the handoff of incoming video calls, the return from UPI payments, runtime
 * permissions and file downloads. onCreate installs the system splash, adds a custom overlay and
 * retries WebView setup until the bridge exposes a WebView. The web client then calls
 * onLoginPageReady, which hides the splash and releases queued work. Push URLs and video calls
 * wait in CyteToApp statics, SharedPreferences and EdoorPendingVideoCall until the page is ready,
 * and a pending video call blocks the push URL. The static activeInstance and activityResumed let
 * other components reach the resumed activity, and EdoorPushBridge exposes native calls to page
 * JavaScript.
 */
package com.cyteto.myapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    /**
     * Request codes that onRequestPermissionsResult uses to tell the startup permission request
     * from a web page's camera or microphone request.
     */
    private static final int PERMISSION_REQUEST_APP = 1001;
    private static final int PERMISSION_REQUEST_WEB_MEDIA = 1002;
    /**
     * MIN_SPLASH_MS is applied in onLoginPageReady, so a fast page still shows the splash briefly.
     * MAX_SPLASH_MS is the fallback timer from onCreate that hides the splash even if the page
     * never reports ready.
     */
    private static final long MIN_SPLASH_MS = 900;
    private static final long MAX_SPLASH_MS = 3500;
    /**
     * Each call is guarded by a typeof check and its own try/catch, so a missing or throwing
     * function does not stop the other from running.
     */
    private static final String UPI_RESUME_JS =
        "(function(){" +
            "try{if(typeof window.showVerifyUI==='function'){window.showVerifyUI();}}catch(_){}" +
            "try{if(typeof window.__edoorResumeCashfreeVerify==='function'){window.__edoorResumeCashfreeVerify();}}catch(_){}" +
            "})();";
    private static final int STATUS_BAR_LIGHT = Color.parseColor("#E7F6F2");
    /**
     * Static so other components can reach the live activity without holding a reference to it;
     * volatile so writes made in lifecycle callbacks are seen by callers on other threads.
     */
    private static volatile MainActivity activeInstance;
    private static volatile boolean activityResumed;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View splashOverlay;
    /**
     * splashHidden becomes true as soon as hideSplashSmooth starts, and pageReady when the web
     * client reports the page ready. Video-call dispatch needs both flags, while push URLs need
     * only pageReady.
     */
    private boolean splashHidden;
    private boolean pageReady;
    /**
     * Both onActivityResult and onResume may fire after a UPI app returns. resumeCashfreeAfterUpi
     * clears this flag, so whichever comes first runs the resume script and the other skips it.
     */
    private boolean upiPaymentInProgress;
    private long splashShownAt;
    private EdoorWebFileChooser webFileChooser;
    private boolean webViewConfigured;
    private PermissionRequest pendingWebPermissionRequest;
    /**
     * Read by the system splash's keep-on-screen condition, so the system splash stays up until
     * the custom overlay has been added and no bare frame shows between them.
     */
    private boolean overlayReady;
    /**
     * Shared retry counter for tryDispatchPendingVideoCall. It is reset when a new call arrives or
     * when nothing is pending.
     */
    private int pendingVideoDispatchAttempts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The SplashScreen library needs installSplashScreen before super.onCreate. When the
        // system splash exits, its view is simply removed, with no exit animation.
        SplashScreen screen = SplashScreen.installSplashScreen(this);
        screen.setKeepOnScreenCondition(() -> !overlayReady);
        screen.setOnExitAnimationListener(SplashScreenViewProvider::remove);
        super.onCreate(savedInstanceState);
        webFileChooser = new EdoorWebFileChooser(this);
        activeInstance = this;
        splashShownAt = SystemClock.elapsedRealtime();
        // The splash colours are applied first. The same call runs again with false once the
        // overlay has faded.
        applyStableSystemBars(true);
        applyWebViewSystemBarGap();

        // The overlay is added and a WebView attach is attempted before overlayReady is set,
        // because setting overlayReady releases the system splash.
        showSplashOverlay();
        attachWebViewWithRetry(0);
        overlayReady = true;

        View content = findViewById(android.R.id.content);
        // Posted to the content view's queue so it runs after onCreate has returned.
        content.post(this::attachPushBridge);

        // On a normal launch without a push path, any leftover pending URL is cleared from both
        // memory and prefs, so an old notification target is not opened.
        if (!hasPushPath(getIntent())) {
            CyteToApp.pendingPushUrl = null;
            getSharedPreferences(CyteToApp.PUSH_PREFS, MODE_PRIVATE).edit().remove("pending_url").apply();
        }
        captureIntentUrl(getIntent());
        handleIncomingVideoIntent(getIntent());
        // Posted rather than called directly, so the download, and the move of the task to the
        // background, happen after onCreate has finished.
        content.post(this::startPendingPrescriptionDownload);

        mainHandler.postDelayed(this::hideSplashSmooth, MAX_SPLASH_MS);
    }

    @Override
    public void onDestroy() {
        // Clears the static only if it still points here, since a newer instance may already have
        // replaced it.
        if (activeInstance == this) {
            activeInstance = null;
        }
        activityResumed = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        // An accepted call is handled on its own. The push URL and prescription download in the
        // intent are ignored on this path.
        if (isVideoCallAcceptIntent(intent)) {
            handleIncomingVideoIntent(intent);
            return;
        }
        captureIntentUrl(intent);
        startPendingPrescriptionDownload();
        // A pending video call takes priority. The push URL stays stored until no call is pending.
        if (!EdoorPendingVideoCall.hasPending(this)) {
            openPendingPushUrl();
        }
    }

    public static boolean isAppInForeground() {
        return activityResumed && activeInstance != null;
    }

    /**
     * Does nothing unless the activity exists and is resumed. The WebView work is posted to the UI
     * thread because this may be called from any thread.
     */
    public static void showIncomingCallOverlay(int appointmentId, String callerName) {
        MainActivity activity = activeInstance;
        if (activity == null || !activityResumed) return;
        activity.runOnUiThread(() -> {
            WebView webView = activity.getAppWebView();
            if (webView != null) {
                EdoorPendingVideoCall.showIncomingOverlay(webView, appointmentId, callerName);
            }
        });
    }

    private static boolean isVideoCallAcceptIntent(Intent intent) {
        if (intent == null) return false;
        // Either the accept action or a positive appointment id extra counts as accepting a call.
        if (EdoorIncomingCallActionReceiver.ACTION_ACCEPT.equals(intent.getAction())) return true;
        return intent.getIntExtra(EdoorIncomingCallNotifier.EXTRA_APPOINTMENT_ID, 0) > 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        activityResumed = true;
        // Runs on every resume, so a notification permission granted outside the app (for example
        // in system settings) is picked up here.
        enablePushIfAllowed();
        if (upiPaymentInProgress) {
            resumeCashfreeAfterUpi();
        }
        if (EdoorPendingVideoCall.hasPending(this)) {
            // Retries delivery of any call that was stored while the activity was in the
            // background.
            schedulePendingVideoCallDispatch(150);
        }
        // Asks the web app to check for an update. The && chain makes this a no-op when
        // window.edoorAppUpdate or its check function is absent.
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().evaluateJavascript(
                    "window.edoorAppUpdate&&window.edoorAppUpdate.check&&window.edoorAppUpdate.check(false);",
                    null);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sets the flag without launching anything, so the next onResume runs the resume script.
     */
    public void markUpiPaymentStarted() {
        upiPaymentInProgress = true;
    }

    /** Launches a UPI app; Cashfree verification resumes when the user returns. */
    public void startUpiPayment(Intent intent) {
        // The flag is set before the launch so the first resume sees it. If the launch throws, the
        // flag is reset and the exception is rethrown to the caller.
        upiPaymentInProgress = true;
        try {
            startActivityForResult(intent, EdoorUpiHelper.UPI_REQUEST_CODE);
        } catch (Exception e) {
            upiPaymentInProgress = false;
            throw e;
        }
    }

    private void resumeCashfreeAfterUpi() {
        // Cleared first so a second trigger from onResume or onActivityResult does not run the
        // script again.
        upiPaymentInProgress = false;
        WebView webView = getAppWebView();
        if (webView == null) return;
        // Posted to the WebView's own queue so the script runs on its thread after any pending
        // work.
        webView.post(() -> webView.evaluateJavascript(UPI_RESUME_JS, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EdoorUpiHelper.UPI_REQUEST_CODE) {
            resumeCashfreeAfterUpi();
        }
    }

    @Override
    public void onPause() {
        activityResumed = false;
        super.onPause();
    }

    /**
     * Takes the "appPath" extra, or the "url" extra when appPath is blank. It stores the trimmed
     * value both in CyteToApp and in SharedPreferences, so the target is also kept across a
     * process restart.
     */
    private void captureIntentUrl(Intent intent) {
        if (intent == null || intent.getExtras() == null) return;
        String path = intent.getExtras().getString("appPath");
        if (path == null || path.trim().isEmpty()) {
            path = intent.getExtras().getString("url");
        }
        if (path == null || path.trim().isEmpty()) {
            return;
        }
        CyteToApp.pendingPushUrl = path.trim();
        getSharedPreferences(CyteToApp.PUSH_PREFS, MODE_PRIVATE)
            .edit()
            .putString("pending_url", path.trim())
            .apply();
    }

    /**
     * Uses the same lookup as captureIntentUrl but has no side effects. The two methods must stay
     * in step, or onCreate could clear a URL that captureIntentUrl is about to store.
     */
    private boolean hasPushPath(Intent intent) {
        if (intent == null || intent.getExtras() == null) return false;
        String path = intent.getExtras().getString("appPath");
        if (path == null || path.trim().isEmpty()) {
            path = intent.getExtras().getString("url");
        }
        return path != null && !path.trim().isEmpty();
    }

    /**
     * Moves the call out of the intent into EdoorPendingVideoCall storage, dismisses the ringing
     * notification and schedules a dispatch 300 ms later. The extras are removed so the same
     * intent, read again through getIntent, does not trigger the call twice.
     */
    private void handleIncomingVideoIntent(Intent intent) {
        if (intent == null) return;
        int appointmentId = intent.getIntExtra(EdoorIncomingCallNotifier.EXTRA_APPOINTMENT_ID, 0);
        if (appointmentId <= 0) {
            return;
        }
        String callerName = intent.getStringExtra(EdoorIncomingCallNotifier.EXTRA_CALLER_NAME);
        if (callerName == null) callerName = "";
        String launchPath = intent.getStringExtra(EdoorIncomingCallNotifier.EXTRA_LAUNCH_PATH);
        intent.removeExtra(EdoorIncomingCallNotifier.EXTRA_APPOINTMENT_ID);
        intent.removeExtra(EdoorIncomingCallNotifier.EXTRA_CALLER_NAME);
        intent.removeExtra(EdoorIncomingCallNotifier.EXTRA_LAUNCH_PATH);
        EdoorIncomingCallNotifier.dismiss(this);
        EdoorPendingVideoCall.save(this, appointmentId, callerName, launchPath);
        pendingVideoDispatchAttempts = 0;
        schedulePendingVideoCallDispatch(300);
    }

    private void schedulePendingVideoCallDispatch(long delayMs) {
        // Negative delays are clamped to zero.
        mainHandler.postDelayed(this::tryDispatchPendingVideoCall, Math.max(0, delayMs));
    }

    /**
     * The page gets up to 120 waits of 350 ms (about 42 s) for the splash, page and WebView to be
     * ready. After a flush, while the call is still pending, it is flushed again every 900 ms
     * until the counter reaches 80. The counter is shared: with 10 waits used, up to 70 re-flushes
     * remain, and after 80 waits none remain.
     */
    private void tryDispatchPendingVideoCall() {
        if (!EdoorPendingVideoCall.hasPending(this)) {
            pendingVideoDispatchAttempts = 0;
            return;
        }
        if (!splashHidden || !pageReady) {
            if (pendingVideoDispatchAttempts < 120) {
                pendingVideoDispatchAttempts++;
                schedulePendingVideoCallDispatch(350);
            }
            return;
        }
        WebView webView = null;
        try {
            if (getBridge() != null) {
                webView = getBridge().getWebView();
            }
        } catch (Exception ignored) {}
        if (webView == null) {
            if (pendingVideoDispatchAttempts < 120) {
                pendingVideoDispatchAttempts++;
                schedulePendingVideoCallDispatch(350);
            }
            return;
        }
        // flush may leave the call pending, for example when the page has not yet taken it.
        // hasPending is checked again right after for that reason.
        EdoorPendingVideoCall.flush(webView, this);
        if (EdoorPendingVideoCall.hasPending(this) && pendingVideoDispatchAttempts < 80) {
            pendingVideoDispatchAttempts++;
            schedulePendingVideoCallDispatch(900);
        }
    }

    /**
     * Returns null when the bridge or its WebView is not available yet, or when reading them
     * throws.
     */
    private WebView getAppWebView() {
        try {
            if (getBridge() != null) {
                return getBridge().getWebView();
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void startPendingPrescriptionDownload() {
        String url = CyteToApp.pendingDownloadUrl;
        String fileName = CyteToApp.pendingDownloadName;
        // The one-shot statics are cleared before the early return, so a second call from onCreate
        // and onNewIntent never starts the same download twice.
        CyteToApp.pendingDownloadUrl = null;
        CyteToApp.pendingDownloadName = null;
        if (url == null || url.trim().isEmpty()) return;
        EdoorPrescriptionDownloader.start(this, url, fileName);
        try {
            // With true, the task moves to the back even when this activity is its root, so the
            // download proceeds without the app in front.
            moveTaskToBack(true);
        } catch (Exception ignored) {}
    }

    /**
     * For example, "/page" becomes "/page?edoorDeepLink=1" and "/page?a=2" becomes
     * "/page?a=2&edoorDeepLink=1". A URL that already contains the flag is returned trimmed and
     * unchanged.
     */
    private static String appendDeepLinkFlag(String absoluteUrl) {
        if (absoluteUrl == null || absoluteUrl.trim().isEmpty()) return absoluteUrl;
        String u = absoluteUrl.trim();
        if (u.contains("edoorDeepLink=1")) return u;
        return u + (u.contains("?") ? "&" : "?") + "edoorDeepLink=1";
    }

    private void openPendingPushUrl() {
        if (EdoorPendingVideoCall.hasPending(this)) {
            return;
        }
        if (!pageReady) {
            return;
        }
        WebView webView;
        try {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return;
            }
            webView = getBridge().getWebView();
        } catch (Exception e) {
            return;
        }
        // The URL is consumed before it is checked. A URL rejected by isAppPageUrl is therefore
        // dropped, not kept for later.
        String raw = CyteToApp.consumePendingPushUrl(getApplication());
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        String absolute = appendDeepLinkFlag(CyteToApp.toAbsoluteUrl(raw));
        if (!isAppPageUrl(absolute, webView.getUrl())) {
            Log.w("EdoorPush", "Ignoring push URL outside the app origin");
            return;
        }
        try {
            webView.loadUrl(absolute);
        } catch (Exception e) {
            // On a load failure, the raw value is put back into memory and prefs so a later call
            // can try again.
            CyteToApp.pendingPushUrl = raw;
            getSharedPreferences(CyteToApp.PUSH_PREFS, MODE_PRIVATE)
                .edit()
                .putString("pending_url", raw)
                .apply();
        }
    }

    /**
     * Requires https and a host that matches either the host of CyteToApp.SITE_BASE or the host of
     * the current https page. Hosts are compared without regard to case, and ports and paths are
     * ignored. When the current page URL is null, only the SITE_BASE host passes.
     */
    private static boolean isAppPageUrl(String url, String currentPageUrl) {
        if (url == null) return false;
        Uri uri = Uri.parse(url.trim());
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
        if (host.equalsIgnoreCase(Uri.parse(CyteToApp.SITE_BASE).getHost())) return true;
        if (currentPageUrl == null) return false;
        Uri current = Uri.parse(currentPageUrl);
        return "https".equalsIgnoreCase(current.getScheme())
            && host.equalsIgnoreCase(current.getHost());
    }

    private void applyStableSystemBars(boolean splashShowing) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // The splash colour and the normal colour both go to the status bar and the navigation
        // bar. Light appearance asks for dark system-bar icons on these light backgrounds.
        int bg = splashShowing ? Color.parseColor("#F4FBF9") : STATUS_BAR_LIGHT;
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);
        }
        // The inset listener is attached again on every call, which also requests a fresh pass of
        // insets.
        applyWebViewSystemBarGap();
    }

    private void applyWebViewSystemBarGap() {
        final View root = findViewById(android.R.id.content);
        if (root == null) return;
        // Only top padding is applied, so content sits below the status bar. The insets are
        // returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, bars.top, 0, 0);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    private void showSplashOverlay() {
        // Added to the decor view, above the content view that holds the WebView, and raised with
        // a large elevation so it draws over everything.
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        if (root == null) return;

        MedicalSplashView overlay = new MedicalSplashView(this);
        // Being clickable and focusable, the overlay takes touches and focus, so the page behind
        // it cannot be used while it shows.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.setElevation(1000f);

        root.addView(overlay);
        splashOverlay = overlay;
    }

    /**
     * Passed to EdoorWebViewClient as its ready callback in attachWebViewOnce. If the splash
     * appeared 300 ms ago, hiding waits 600 ms; at 1200 ms it waits 0 ms.
     */
    public void onLoginPageReady() {
        pageReady = true;
        if (!splashHidden) {
            long elapsed = SystemClock.elapsedRealtime() - splashShownAt;
            long wait = Math.max(0, MIN_SPLASH_MS - elapsed);
            mainHandler.postDelayed(this::hideSplashSmooth, wait);
        }
        if (!EdoorPendingVideoCall.hasPending(this)) {
            mainHandler.post(this::openPendingPushUrl);
        }
        schedulePendingVideoCallDispatch(150);
    }

    /**
     * Called by both the page-ready path and the MAX_SPLASH_MS timer. Only the first call fades
     * the overlay; later calls just nudge video-call dispatch.
     */
    public void hideSplashSmooth() {
        if (splashHidden) {
            schedulePendingVideoCallDispatch(150);
            return;
        }
        splashHidden = true;

        runOnUiThread(() -> {
            final View overlay = splashOverlay;
            if (overlay == null) {
                applyStableSystemBars(false);
                // With no overlay there is nothing to fade, so the bars, the permission prompt and
                // the dispatch are applied directly.
                mainHandler.postDelayed(this::requestAppPermissions, 150);
                schedulePendingVideoCallDispatch(200);
                return;
            }

            overlay.animate()
                .alpha(0f)
                .setDuration(420)
                .withEndAction(() -> {
                    ViewGroup parent = (ViewGroup) overlay.getParent();
                    if (parent != null) {
                        parent.removeView(overlay);
                    }
                    // The field is cleared only if it still refers to this overlay, so a newer
                    // overlay stored there is not lost.
                    if (splashOverlay == overlay) {
                        splashOverlay = null;
                    }
                    applyStableSystemBars(false);
                    // Permissions are requested only after the overlay is gone, so the system
                    // dialog does not appear on top of the splash.
                    mainHandler.postDelayed(this::requestAppPermissions, 120);
                    schedulePendingVideoCallDispatch(250);
                })
                .start();
        });
    }

    /**
     * Attempt 0 runs at once. Up to 50 retries follow, 120 ms apart, so the bridge has about 6 s
     * to expose its WebView.
     */
    private void attachWebViewWithRetry(int attempt) {
        if (attachWebViewOnce()) return;
        if (attempt < 50) {
            mainHandler.postDelayed(() -> attachWebViewWithRetry(attempt + 1), 120);
        }
    }

    /** Configures the Capacitor WebView (clients, settings, downloads) and adds the JS bridges. */
    private boolean attachWebViewOnce() {
        WebView webView;
        try {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return false;
            }
            webView = getBridge().getWebView();
            // webViewConfigured ensures the WebView client and chrome client are installed only
            // once. The settings below are applied on each successful call.
            if (!webViewConfigured) {
                getBridge().setWebViewClient(
                    new EdoorWebViewClient(getBridge(), this, this::onLoginPageReady));

                webView.setWebChromeClient(new EdoorWebChromeClient(this));
                webViewConfigured = true;
            }
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
            settings.setSupportZoom(false);
            // Text zoom is fixed at 100 and all zoom is off, so the system font scale and pinch
            // gestures do not change the page layout.
            settings.setTextZoom(100);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            WebView.setWebContentsDebuggingEnabled(false);
            webView.setBackgroundColor(Color.parseColor("#E7F6F2"));
            // Any download started by the page is handed to EdoorFileDownloader, with a file name
            // guessed from the URL, the Content-Disposition header and the MIME type. The last
            // argument is true.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                EdoorFileDownloader.start(getApplicationContext(), url, fileName, mimeType, true);
            });
        } catch (Exception e) {
            return false;
        }
        // This is a separate try so that a failure here still counts as attached. Objects added
        // this way become visible to page scripts from the next page load.
        try {
            webView.addJavascriptInterface(new EdoorPushBridge(), "EdoorNativePush");
            webView.addJavascriptInterface(new EdoorCashfreeBridge(this), "Android");
        } catch (Exception ignored) {
        }
        return true;
    }

    public boolean showWebFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Without a chooser, the callback gets null so the page's file input is not left waiting,
        // and false is returned.
        if (webFileChooser == null) {
            if (callback != null) {
                callback.onReceiveValue(null);
            }
            return false;
        }
        return webFileChooser.show(callback, params);
    }

    /**
     * Adds the push bridge again, posted from onCreate. Nothing happens if the bridge has no
     * WebView yet.
     */
    private void attachPushBridge() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().addJavascriptInterface(new EdoorPushBridge(), "EdoorNativePush");
            }
        } catch (Exception ignored) {}
    }

    /** Asks for missing runtime permissions; ask-once permissions are requested a single time. */
    private void requestAppPermissions() {
        List<String> required = buildRuntimePermissions();
        List<String> missing = new ArrayList<>();
        for (String permission : required) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            // A permission that is asked only once is skipped after its first request, whatever
            // the user answered. It is requested again only when not yet granted and not yet
            // asked.
            if (isAskOncePermission(permission)
                && getSharedPreferences("edoor_permissions", MODE_PRIVATE)
                    .getBoolean(permissionAskedKey(permission), false)) {
                continue;
            }
            missing.add(permission);
        }
        // When nothing is missing, no result callback will arrive, so push is enabled here
        // directly.
        if (missing.isEmpty()) {
            enablePushIfAllowed();
            return;
        }
        // The asked flags are written before the request, so dismissing the dialog still counts as
        // asked. Only READ_EXTERNAL_STORAGE is asked once, and it is requested only below API 33.
        SharedPreferences.Editor editor = getSharedPreferences("edoor_permissions", MODE_PRIVATE).edit();
        for (String permission : missing) {
            if (isAskOncePermission(permission)) {
                editor.putBoolean(permissionAskedKey(permission), true);
            }
        }
        editor.apply();
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_APP);
    }

    /**
     * Maps the page's video and audio capture resources to CAMERA and RECORD_AUDIO. Other resource
     * types add nothing. Only the latest request is kept; a new one replaces an unanswered one.
     */
    public void requestWebMediaPermissions(PermissionRequest request) {
        if (request == null) return;
        pendingWebPermissionRequest = request;
        List<String> nativePermissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                    nativePermissions.add(Manifest.permission.CAMERA);
                }
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                    nativePermissions.add(Manifest.permission.RECORD_AUDIO);
                }
            }
        }
        // Drops repeats, so a resource listed twice still asks for its permission once.
        List<String> unique = new ArrayList<>();
        for (String p : nativePermissions) {
            if (!unique.contains(p)) unique.add(p);
        }
        // When every needed permission is already granted, the request is answered at once and no
        // dialog appears.
        if (unique.isEmpty()) {
            EdoorWebChromeClient.grantAvailableResources(this, request);
            pendingWebPermissionRequest = null;
            return;
        }
        ActivityCompat.requestPermissions(
            this,
            unique.toArray(new String[0]),
            PERMISSION_REQUEST_WEB_MEDIA);
    }

    private static boolean isAskOncePermission(String permission) {
        return Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission);
    }

    private static String permissionAskedKey(String permission) {
        return "asked_" + permission;
    }

    /**
     * Builds three permissions: POST_NOTIFICATIONS on API 33 and later, otherwise
     * READ_EXTERNAL_STORAGE, plus CAMERA and RECORD_AUDIO on every version.
     */
    private static List<String> buildRuntimePermissions() {
        List<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        list.add(Manifest.permission.CAMERA);
        list.add(Manifest.permission.RECORD_AUDIO);
        return list;
    }

    private void enablePushIfAllowed() {
        try {
            // Below API 33, notifications need no runtime permission, so push is opted in
            // directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                OneSignal.getUser().getPushSubscription().optIn();
            }
            // The FCM token is fetched and saved whether or not notifications are allowed. Any
            // exception is swallowed so push setup cannot break onResume.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                Application app = getApplication();
                if (app instanceof CyteToApp) {
                    ((CyteToApp) app).saveFcmToken(token);
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Push is enabled from the result whatever the user chose, because enablePushIfAllowed
        // checks the grant itself. A video-call dispatch is also retried.
        if (requestCode == PERMISSION_REQUEST_APP) {
            enablePushIfAllowed();
            schedulePendingVideoCallDispatch(300);
        } else if (requestCode == PERMISSION_REQUEST_WEB_MEDIA && pendingWebPermissionRequest != null) {
            // The field is cleared before granting, so a repeated result cannot grant the same
            // request twice. grantAvailableResources receives the request even when the user
            // denied the permission.
            PermissionRequest request = pendingWebPermissionRequest;
            pendingWebPermissionRequest = null;
            EdoorWebChromeClient.grantAvailableResources(this, request);
        }
    }

    /**
     * Exposed to page scripts as "EdoorNativePush". Its methods run on a WebView background
     * thread.
     */
    public class EdoorPushBridge {
        @JavascriptInterface
        public void login(String externalId) {
            // A null or blank id is ignored. Otherwise the trimmed id is used as the OneSignal
            // external id and push is opted in.
            if (externalId == null || externalId.trim().isEmpty()) {
                return;
            }
            try {
                OneSignal.login(externalId.trim());
                OneSignal.getUser().getPushSubscription().optIn();
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public String getFcmToken() {
            try {
                Application app = getApplication();
                if (app instanceof CyteToApp) {
                    return ((CyteToApp) app).getSavedFcmToken();
                }
            } catch (Exception ignored) {
            }
            // Returns an empty string when the application is not CyteToApp or when reading the
            // token throws.
            return "";
        }

        @JavascriptInterface
        public void clearPendingVideoCall() {
            // Clears the stored call and its notification, so the dispatch loop in MainActivity
            // stops at its next check.
            EdoorPendingVideoCall.clear(getApplicationContext());
            EdoorIncomingCallNotifier.dismiss(getApplicationContext());
        }

        @JavascriptInterface
        public void dismissIncomingCall() {
            EdoorIncomingCallNotifier.dismiss(getApplicationContext());
        }

        /** Records the video appointment the web app currently has open. */
        @JavascriptInterface
        public void setActiveVideoCall(int appointmentId) {
            // Ids of zero or below are stored as 0. A positive id also dismisses the incoming-call
            // notification.
            CyteToApp.activeVideoAppointmentId = appointmentId > 0 ? appointmentId : 0;
            if (appointmentId > 0) {
                EdoorIncomingCallNotifier.dismiss(getApplicationContext());
            }
        }

        @JavascriptInterface
        public void beginCallAudio() {
            // Audio routing changes are posted to the UI thread, since this method is called from
            // the bridge thread.
            runOnUiThread(() -> EdoorCallAudioHelper.beginCall(getApplicationContext()));
        }

        @JavascriptInterface
        public void setSpeakerphoneOn(boolean on) {
            runOnUiThread(() -> EdoorCallAudioHelper.setSpeakerphone(getApplicationContext(), on));
        }

        @JavascriptInterface
        public void endCallAudio() {
            runOnUiThread(() -> EdoorCallAudioHelper.endCall(getApplicationContext()));
        }

        @JavascriptInterface
        public void savePdfBase64(String base64Data, String fileName) {
            if (base64Data == null || base64Data.trim().isEmpty()) {
                return;
            }
            try {
                String raw = base64Data.trim();
                int comma = raw.indexOf(',');
                if (raw.startsWith("data:") && comma >= 0) {
                    raw = raw.substring(comma + 1);
                }
                byte[] bytes = Base64.decode(raw, Base64.DEFAULT);
                String name = (fileName != null && !fileName.trim().isEmpty())
                    ? fileName.trim()
                    : "download.pdf";
                String message = name.toLowerCase().contains("receipt")
                    ? "Receipt downloaded"
                    : name.toLowerCase().contains("prescription")
                        ? "Prescription downloaded"
                        : "PDF downloaded";
                EdoorPrescriptionDownloader.savePdfBytes(getApplicationContext(), bytes, name, message);
            } catch (Exception e) {
                Log.e("EdoorPush", "savePdfBase64 failed", e);
            }
        }

        @JavascriptInterface
        public void downloadPdfUrl(String url, String fileName) {
            if (url == null || url.trim().isEmpty()) {
                return;
            }
            EdoorPrescriptionDownloader.start(getApplicationContext(), url.trim(), fileName);
        }

        @JavascriptInterface
        public void downloadChatFile(String url, String fileName, String mimeType, boolean openAfter) {
            if (url == null || url.trim().isEmpty()) {
                return;
            }
            EdoorFileDownloader.start(getApplicationContext(), url.trim(), fileName, mimeType, openAfter);
        }

        /**
         * Stores only URLs that start with CyteToApp.SITE_BASE and do not contain
         * "/security/login" in any letter case. The stored value is the last_url pref.
         */
        @JavascriptInterface
        public void rememberPage(String url) {
            if (url == null || !url.startsWith(CyteToApp.SITE_BASE)) return;
            if (url.toLowerCase().contains("/security/login")) return;
            getSharedPreferences("edoor_navigation", MODE_PRIVATE)
                .edit()
                .putString("last_url", url)
                .apply();
        }

        /**
         * These three entry points all open the store listing on the UI thread.
         */
        @JavascriptInterface
        public void shareAppApk() {
            MainActivity.this.runOnUiThread(MainActivity.this::openPlayStoreListing);
        }

        @JavascriptInterface
        public String getAppVersionName() {
            return "1.0.87";
        }

        @JavascriptInterface
        public void downloadAndInstallAppUpdate(String apkUrl) {
            MainActivity.this.runOnUiThread(MainActivity.this::openPlayStoreListing);
        }

        @JavascriptInterface
        public void openPlayStoreForUpdate() {
            MainActivity.this.runOnUiThread(MainActivity.this::openPlayStoreListing);
        }

        @JavascriptInterface
        public void cancelAppUpdate() {
            EdoorAppUpdateHelper.cancel();
        }

        @JavascriptInterface
        public int getAppVersionCode() {
            return 88;
        }

        @JavascriptInterface
        public boolean isPlayStoreDistribution() {
            return true;
        }
    }

    void openPlayStoreListing() {
        String pkg = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
            return;
        } catch (Exception ignored) {}
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        } catch (Exception e) {
            Toast.makeText(this, "Open Google Play to update CareLink.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * evaluateJavascript must run on the UI thread, so the call is posted there. Backslashes are
     * escaped before single quotes so the added escapes are not doubled: a message of it's is sent
     * as 'it\'s'. A null message becomes an empty string.
     */
    public void dispatchAppUpdateProgress(int percent, String message) {
        runOnUiThread(() -> {
            try {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    String escaped = message == null ? "" : message
                        .replace("\\", "\\\\")
                        .replace("'", "\\'");
                    String js = "window.edoorAppUpdate&&window.edoorAppUpdate.onNativeProgress("
                        + percent + ",'" + escaped + "');";
                    getBridge().getWebView().evaluateJavascript(js, null);
                }
            } catch (Exception ignored) {}
        });
    }
}
