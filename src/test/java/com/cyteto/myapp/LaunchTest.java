package com.cyteto.myapp;

import static org.junit.Assert.*;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView wv = c.get().getBridge().getWebView();
        System.out.println("URL " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("IF " + shadowOf(wv).getJavascriptInterface("EdoorNativePush") + " " + shadowOf(wv).getJavascriptInterface("Android"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("CH " + nm.getNotificationChannels().size());
    }
}
