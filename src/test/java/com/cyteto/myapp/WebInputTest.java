/*
 * Exercises how the activity's WebChromeClient answers a page's file inputs and its camera or
 * microphone requests. Tests call onShowFileChooser or onPermissionRequest directly with
 * hand-built params and requests, then play the user's side through the shadow activity. A started
 * picker or camera intent gets its result through receiveResult, and runtime permission prompts
 * are answered by calling onRequestPermissionsResult with the recorded request code. Recording
 * callbacks let each test check how many answers the page got and what they were, with null
 * standing for a cancelled choice.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebInputTest extends AppTestCase {

    /** The page's file input, as the WebView describes it. */
    private static WebChromeClient.FileChooserParams input(boolean capture, String... accept) {
        // createIntent gives null and the mode is fixed at MODE_OPEN, so the intents checked below
        // are ones the activity builds from the accept types and the capture flag.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Records every answer the page's callback gets. */
    private static final class Answers implements ValueCallback<Uri[]> {
        /**
         * Holds one entry per call, so a second answer would show as size 2; a null entry means
         * the page was told nothing was chosen.
         */
        final List<Uri[]> got = new ArrayList<>();
        @Override public void onReceiveValue(Uri[] value) { got.add(value); }
    }

    /** The page's camera/microphone request. */
    private static final class MediaRequest extends PermissionRequest {
        final String[] asked;
        String[] granted;
        /**
         * grant keeps the exact array passed and deny only sets this flag, so a test can tell a
         * partial grant from a denial and from no answer yet (granted null, denied false).
         */
        boolean denied;
        MediaRequest(String... asked) { this.asked = asked; }
        @Override public Uri getOrigin() { return Uri.parse(CyteToApp.SITE_BASE); }
        @Override public String[] getResources() { return asked; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private static boolean chooseFile(MainActivity activity, Answers answers, WebChromeClient.FileChooserParams params) {
        // Calls onShowFileChooser as the WebView would; true means the client took the request and
        // will answer the callback.
        return shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), answers, params);
    }

    @Test
    public void documentInputGetsThePickedFileOnce() {
        MainActivity activity = launch(mainIntent());
        Answers answers = new Answers();
        assertTrue(chooseFile(activity, answers, input(false, "application/pdf")));

        // A PDF input starts ACTION_OPEN_DOCUMENT; returning RESULT_OK with the picked Uri as data
        // must reach the page exactly once, as a one-element array.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, answers.got.size());
        assertArrayEquals(new Uri[]{picked}, answers.got.get(0));

        // An input that takes images and documents, or has no accept list, gets the same picker.
        for (String[] accept : new String[][]{{"image/*", "application/pdf"}, {""}}) {
            chooseFile(activity, new Answers(), input(false, accept));
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        }
    }

    @Test
    public void imageInputOffersCameraGalleryAndCancelAndCameraNeedsPermission() {
        MainActivity activity = launch(mainIntent());
        Answers cancelled = new Answers();
        chooseFile(activity, cancelled, input(false, "image/*"));
        // An image-only input without capture shows a three-item dialog; clicking position 2
        // cancels, answering the page once with null.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog.getListView()).performItemClick(2);
        assertEquals(1, cancelled.got.size());
        assertNull(cancelled.got.get(0));

        // Capture goes straight to the camera, which first asks for its permission.
        Answers refused = new Answers();
        // With capture set and no camera permission, only CAMERA is requested; a denial gives a
        // toast once the looper idles and a single null answer to the page.
        chooseFile(activity, refused, input(true, "image/*"));
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(ask.requestedPermissions));
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(50);
        assertEquals("Camera permission is required to take a photo.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, refused.got.size());
        assertNull(refused.got.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Answers photo = new Answers();
        // ".jpg" is taken as an image type too. The camera writes to a Uri under the app's file
        // provider authority and returns no data Intent, so the page gets that output Uri itself.
        chooseFile(activity, photo, input(true, ".jpg"));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cyteto.myapp.fileprovider", output.getAuthority());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, photo.got.get(0));
    }

    @Test
    public void pageMediaRequestAsksForWhatIsMissingThenGrantsWhatWasAllowed() {
        MainActivity activity = launch(mainIntent());
        // Camera is already held, so only RECORD_AUDIO is asked for, and nothing is granted until
        // the answer comes; when audio is denied, the video resource is still granted on its own
        // rather than the whole request being denied.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MediaRequest call = new MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(call);

        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(ask.requestedPermissions));
        assertNull(call.granted);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, call.granted);
    }

    @Test
    public void mediaRequestIsGrantedAtOnceWhenHeldAndDeniedWhenNothingIsAllowed() {
        MainActivity activity = launch(mainIntent());
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        MediaRequest drm = new MediaRequest(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        // Protected media needs no runtime permission and is granted at once, with no prompt.
        chrome.onPermissionRequest(drm);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}, drm.granted);

        MediaRequest camera = new MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A camera-only request without the permission: denying the prompt leaves nothing allowed,
        // so the whole request is denied.
        chrome.onPermissionRequest(camera);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(camera.denied);

        // With both permissions held, both resources are granted straight away, without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MediaRequest both = new MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(both);
        assertEquals(2, both.granted.length);
    }
}
