/*
 * Keeps one accepted video call in the "edoor_push" preferences (appointment id, caller name,
 * launch path) and injects JavaScript into the app's WebView to act on it. save overwrites any
 * earlier entry, so only the latest call is kept; hasPending and clear check for and remove it.
 * flush reads the stored entry and hands it to handlers on the page. showIncomingOverlay asks the
 * page to show its incoming-call UI directly, without touching storage. Both scripts return early
 * when the page already reports the same call as active.
 */
package com.cyteto.myapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

/**
 * Persists an incoming video call until it is accepted/declined.
 */
public final class EdoorPendingVideoCall {

    private static final String PREFS = "edoor_push";
    private static final String KEY_ID = "pending_video_appointment_id";
    private static final String KEY_NAME = "pending_video_caller_name";
    private static final String KEY_PATH = "pending_video_launch_path";

    private EdoorPendingVideoCall() {}

    public static void save(Context context, int appointmentId, String callerName, String launchPath) {
        // A non-positive id is never stored, which is why hasPending can treat any id above 0 as
        // "pending".
        if (context == null || appointmentId <= 0) return;
        String path = (launchPath == null || launchPath.trim().isEmpty())
                ? "/Patient/PatientTodayAppointment"
                : launchPath;
        // The write is asynchronous. The stored name is trimmed, and the path is trimmed but not
        // given a leading "/" here.
        prefs(context).edit()
                .putInt(KEY_ID, appointmentId)
                .putString(KEY_NAME, callerName == null ? "" : callerName.trim())
                .putString(KEY_PATH, path.trim())
                .apply();
    }

    /**
     * A missing entry reads as 0, so hasPending returns false.
     */
    public static boolean hasPending(Context context) {
        return context != null && prefs(context).getInt(KEY_ID, 0) > 0;
    }

    /**
     * All three keys are removed together, so a later flush finds no id and injects nothing.
     */
    public static void clear(Context context) {
        if (context == null) return;
        prefs(context).edit()
                .remove(KEY_ID)
                .remove(KEY_NAME)
                .remove(KEY_PATH)
                .apply();
    }

    /**
     * The stored relative path is returned as it is. Only flush converts it to an absolute URL.
     */
    public static String getLaunchPath(Context context) {
        if (context == null) return "/Patient/PatientTodayAppointment";
        String path = prefs(context).getString(KEY_PATH, "/Patient/PatientTodayAppointment");
        if (path == null || path.trim().isEmpty()) return "/Patient/PatientTodayAppointment";
        return path.trim();
    }

    /** Show the in-app incoming-call overlay immediately. */
    public static void showIncomingOverlay(WebView webView, int appointmentId, String callerName) {
        if (webView == null || appointmentId <= 0) return;
        String name = callerName == null ? "" : callerName;
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
        // So O'Neil becomes O\'Neil inside the single-quoted JS string, and line breaks become
        // spaces.
        String safeName = name.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ");
        // The script returns if the same id is already active and the partner has not
        // disconnected, or if the videoCallModal element is shown. Otherwise it calls
        // EdoorIncomingCall.show when the page defines it.
        String js = "(function(){"
                + "var id=" + appointmentId + ";"
                + "var name='" + safeName + "';"
                + "if(window.__edoorActiveVideoCallId&&String(window.__edoorActiveVideoCallId)===String(id)&&!window.__edoorPartnerDisconnected){return;}"
                + "var modal=document.getElementById('videoCallModal');"
                + "if(modal&&modal.classList.contains('show')&&!window.__edoorPartnerDisconnected){return;}"
                + "if(window.EdoorIncomingCall&&typeof window.EdoorIncomingCall.show==='function'){"
                + "window.EdoorIncomingCall.show(id,name);}"
                + "})();";
        try {
            // WebView.evaluateJavascript must be called on the WebView's thread. Any exception it
            // throws is swallowed.
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    /** Inject JS to open the pending incoming call in the WebView. */
    public static void flush(WebView webView, Context context) {
        if (webView == null || context == null) return;
        SharedPreferences prefs = prefs(context);
        int appointmentId = prefs.getInt(KEY_ID, 0);
        // With no stored call nothing is injected. flush itself never clears the stored entry.
        if (appointmentId <= 0) return;

        String callerName = prefs.getString(KEY_NAME, "");
        String launchPath = prefs.getString(KEY_PATH, "/Patient/PatientTodayAppointment");
        // The path is made absolute with CyteToApp.toAbsoluteUrl before it is embedded in the
        // script.
        launchPath = CyteToApp.toAbsoluteUrl(launchPath);

        String safeName = callerName == null ? "" : callerName.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ");
        // Only backslashes and single quotes are escaped in the path, so it fits the single-quoted
        // literal.
        String safePath = launchPath.replace("\\", "\\\\").replace("'", "\\'");

        // The checks run in order. If the same call is already active, the script asks the native
        // bridge to clear the pending entry and stops. Otherwise it uses the page's
        // EdoorPendingVideoCall.run. Failing that, it calls startVideoCall with incoming set, but
        // only outside a security/login path and after hiding any incoming overlay.
        String js = "(function(){"
                + "var id=" + appointmentId + ";"
                + "var name='" + safeName + "';"
                + "var path='" + safePath + "';"
                + "if(window.__edoorActiveVideoCallId&&String(window.__edoorActiveVideoCallId)===String(id)){"
                + "if(window.EdoorNativePush&&window.EdoorNativePush.clearPendingVideoCall){"
                + "window.EdoorNativePush.clearPendingVideoCall();}"
                + "return;}"
                + "if(window.EdoorPendingVideoCall&&typeof window.EdoorPendingVideoCall.run==='function'){"
                + "window.EdoorPendingVideoCall.run(id,name,path);return;}"
                + "if(typeof window.startVideoCall==='function'&&!/\\/security\\/login/i.test(window.location.pathname||'')){"
                + "if(window.EdoorIncomingCall&&window.EdoorIncomingCall.hide){window.EdoorIncomingCall.hide();}"
                + "try{window.startVideoCall(id,name,{incoming:true});}catch(e){console.error(e);}"
                + "}"
                + "})();";
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
