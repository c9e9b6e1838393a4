package com.cyteto.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, the Android host here, as the launcher does: the Application
 * from the manifest, then MainActivity through create, start and resume. It prints what the
 * WebView was given and saves the window while the splash shows and after it has gone.
 * Not part of the test run (see README); it asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = launch(launcher);
        WebView view = webView(activity);
        System.out.println("WebView URL: " + shadowOf(view).getLastLoadedUrl());
        for (String name : new String[]{"EdoorNativePush", "Android"}) {
            System.out.println("JavaScript interface " + name + ": "
                    + shadowOf(view).getJavascriptInterface(name).getClass().getName());
        }
        idleFor(500);
        save(activity.getWindow().getDecorView(), "target/start-splash.png");
        idleFor(4000);
        save(activity.getWindow().getDecorView(), "target/start-app.png");
    }

    private static void save(View window, String path) throws Exception {
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
