/*
 * Connects WebView chrome callbacks to MainActivity. File inputs are delegated to
 * showWebFileChooser. Page requests for camera or microphone are checked against the app's runtime
 * permissions on the UI thread. When the needed permissions are already held, the request goes to
 * grantAvailableResources; otherwise it is handed to requestWebMediaPermissions.
 * grantAvailableResources is static and takes the activity, so it can also be called from outside
 * this client. An exception while deciding leads to a deny, so the page still gets an answer.
 */
package com.cyteto.myapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class EdoorWebChromeClient extends WebChromeClient {
    private final MainActivity activity;

    public EdoorWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        return activity.showWebFileChooser(filePathCallback, fileChooserParams);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // A null request goes straight to the base implementation.
        if (request == null) {
            super.onPermissionRequest(request);
            return;
        }

        // The permission checks and any resulting prompt are posted through runOnUiThread, which
        // runs at once if the caller is already on that thread.
        activity.runOnUiThread(() -> {
            try {
                String[] resources = request.getResources();
                boolean requestsVideo = false;
                boolean requestsAudio = false;
                for (String resource : resources) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        requestsVideo = true;
                    } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        requestsAudio = true;
                    }
                }

                // A resource that was not requested counts as granted. An audio-only request
                // therefore needs only RECORD_AUDIO, and a request with neither kind goes straight
                // to grantAvailableResources.
                boolean cameraGranted = !requestsVideo || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;
                boolean audioGranted = !requestsAudio || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;

                if (cameraGranted && audioGranted) {
                    grantAvailableResources(activity, request);
                } else {
                    activity.requestWebMediaPermissions(request);
                }
            } catch (Exception e) {
                // A failure during the deny itself is swallowed, so no exception escapes the
                // UI-thread task.
                try {
                    request.deny();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Grants the subset of requested resources that held permissions support: video needs CAMERA,
     * audio needs RECORD_AUDIO, and protected media ID is always allowed. Any other resource is
     * left out. For example, a request for video and audio while only CAMERA is held grants video
     * alone. If nothing qualifies, the whole request is denied.
     */
    static void grantAvailableResources(MainActivity activity, PermissionRequest request) {
        if (request == null || activity == null) {
            return;
        }

        try {
            boolean cameraGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            boolean audioGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;

            List<String> allowedResources = new ArrayList<>();
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && cameraGranted) {
                    allowedResources.add(resource);
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && audioGranted) {
                    allowedResources.add(resource);
                } else if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                    allowedResources.add(resource);
                }
            }

            if (!allowedResources.isEmpty()) {
                request.grant(allowedResources.toArray(new String[0]));
            } else {
                request.deny();
            }
        } catch (Exception e) {
            try {
                request.deny();
            } catch (Exception ignored) {
            }
        }
    }
}
