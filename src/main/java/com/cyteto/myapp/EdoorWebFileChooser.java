/*
 * Runs the WebView file-input flow for MainActivity, choosing between camera, photo picker and
 * document picker from the input's accept types and capture flag. All launchers are registered in
 * the constructor, which AndroidX requires to happen before the activity reaches STARTED. show
 * stores the page's callback in pendingCallback. Every path ends in finish, which answers that
 * callback once, with the chosen URIs or null, and clears it. cameraUri carries the cache-file URI
 * from launchCamera to onPictureTaken.
 */
package com.cyteto.myapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EdoorWebFileChooser {
    private final MainActivity activity;
    private final ActivityResultLauncher<String[]> openDocumentLauncher;
    private final ActivityResultLauncher<PickVisualMediaRequest> pickVisualMediaLauncher;
    private final ActivityResultLauncher<Uri> takePictureLauncher;
    private final ActivityResultLauncher<String> requestCameraPermissionLauncher;

    /**
     * Holds at most one outstanding callback. Null means no chooser is open, and finish then
     * ignores any late result.
     */
    private ValueCallback<Uri[]> pendingCallback;
    private Uri cameraUri;

    public EdoorWebFileChooser(MainActivity activity) {
        this.activity = activity;
        openDocumentLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                this::onDocumentPicked
        );
        pickVisualMediaLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                this::onVisualMediaPicked
        );
        takePictureLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                this::onPictureTaken
        );
        // A refused permission shows a toast and ends the chooser with null, so the page's input
        // is not left pending.
        requestCameraPermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (Boolean.TRUE.equals(granted)) {
                        launchCamera();
                    } else {
                        Toast.makeText(activity, "Camera permission is required to take a photo.", Toast.LENGTH_SHORT).show();
                        finish(null);
                    }
                }
        );
    }

    public boolean show(
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams
    ) {
        // A chooser that is still open is answered with null before it is replaced, so the old
        // callback still receives a value.
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null);
        }

        pendingCallback = filePathCallback;
        boolean acceptsImages = acceptsImages(fileChooserParams);
        // An input that also takes other files, or any file, gets the document picker.
        boolean imagesOnly = acceptsImages && !acceptsOtherFiles(fileChooserParams);
        boolean cameraRequested = fileChooserParams != null
                && fileChooserParams.isCaptureEnabled()
                && acceptsImages;
        if (cameraRequested) {
            openCameraWithPermission();
            return true;
        }

        // Mixed or unrestricted inputs go to the document picker with the broad MIME list.
        if (!imagesOnly) {
            openGallery(false);
            return true;
        }

        // Image-only inputs without capture let the user choose a source. Both dismissing the
        // dialog and picking Cancel answer null.
        new AlertDialog.Builder(activity)
                .setTitle("Upload image")
                .setItems(new CharSequence[]{
                        "Take photo",
                        "Choose from gallery",
                        "Cancel"
                }, (dialog, which) -> {
                    if (which == 0) {
                        openCameraWithPermission();
                    } else if (which == 1) {
                        openGallery(true);
                    } else {
                        finish(null);
                    }
                })
                .setOnCancelListener(dialog -> finish(null))
                .show();
        return true;
    }

    private void openGallery(boolean imagesOnly) {
        if (imagesOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickVisualMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } else if (imagesOnly) {
            openDocumentLauncher.launch(new String[]{"image/*"});
        } else {
            openDocumentLauncher.launch(new String[]{
                    "image/*",
                    "video/*",
                    "application/pdf",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "text/plain"
            });
        }
    }

    private void openCameraWithPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * A failure while creating the file or launching the camera ends the chooser with null.
     */
    private void launchCamera() {
        try {
            cameraUri = createCameraUri();
            if (cameraUri == null) {
                finish(null);
            } else {
                takePictureLauncher.launch(cameraUri);
            }
        } catch (Exception e) {
            finish(null);
        }
    }

    private Uri createCameraUri() throws IOException {
        File imageFile = createImageFile();
        // The authority is the package name plus ".fileprovider". FileProvider throws unless a
        // provider with that authority covers the cache directory, and that exception surfaces in
        // launchCamera's catch.
        return FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                imageFile
        );
    }

    private File createImageFile() throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "EDOOR_" + timestamp;
        File storageDir = activity.getCacheDir();
        // createTempFile adds a unique part after the prefix, so two photos taken in the same
        // second still get distinct files.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void onVisualMediaPicked(Uri uri) {
        finish(uri == null ? null : new Uri[]{uri});
    }

    private void onDocumentPicked(Uri uri) {
        if (uri != null) {
            try {
                activity.getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            } catch (Exception ignored) {
                // Persistable access is optional; the picked URI is returned either way.
            }
            finish(new Uri[]{uri});
        } else {
            finish(null);
        }
    }

    private void onPictureTaken(Boolean success) {
        // The file URI was fixed before launch, so it is returned only when TakePicture reports
        // success.
        if (Boolean.TRUE.equals(success) && cameraUri != null) {
            finish(new Uri[]{cameraUri});
        } else {
            finish(null);
        }
        // Cleared after either outcome, so a later result cannot return a stale photo.
        cameraUri = null;
    }

    /**
     * Answering and clearing together ensure each callback receives at most one value.
     */
    private void finish(Uri[] uris) {
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(uris);
            pendingCallback = null;
        }
    }

    /**
     * Null params, an empty list or a blank entry count as accepting images, as an unrestricted
     * input would. The extensions ".jpg", ".jpeg" and ".png" also count, but ".gif" does not.
     */
    private static boolean acceptsImages(WebChromeClient.FileChooserParams params) {
        if (params == null) return true;
        String[] acceptedTypes = params.getAcceptTypes();
        if (acceptedTypes == null || acceptedTypes.length == 0) return true;

        for (String type : acceptedTypes) {
            if (type == null || type.isEmpty()) {
                return true;
            }
            if (isImageType(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isImageType(String lowerType) {
        return lowerType.startsWith("image/") || lowerType.equals(".jpg") || lowerType.equals(".jpeg") || lowerType.equals(".png");
    }

    private static boolean acceptsOtherFiles(WebChromeClient.FileChooserParams params) {
        String[] acceptedTypes = params == null ? null : params.getAcceptTypes();
        if (acceptedTypes == null || acceptedTypes.length == 0) return true;

        for (String type : acceptedTypes) {
            // An empty entry means no restriction, so other files qualify too.
            if (type == null || !isImageType(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
