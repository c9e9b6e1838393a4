/*
 * Checks the ways a PDF or other file reaches the public Downloads folder: a URL from the page
 * through EdoorPrescriptionDownloadService, base64 from the page, a WebView download, and a chat
 * file the portal lacks. Bytes are caught through downloadSlot streams, and the saved name is read
 * from the resolver's first insert. The toast text is the signal that background work has
 * finished.
 */
package com.cyteto.myapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;

import com.cyteto.portal.PortalStandIn;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestCase {

    /**
     * Reads the display name of the first MediaStore insert, which is correct only while a test
     * saves one file.
     */
    private String savedName() {
        return shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME);
    }

    @Test
    public void pagePdfUrlDownloadsThroughTheServiceIntoDownloads() throws Exception {
        portal();
        byte[] pdf = servedFile("files/rx-9.pdf", 5000);
        ByteArrayOutputStream saved = downloadSlot(1);
        MainActivity activity = launch(mainIntent());

        // Spaces around the URL are trimmed, and the empty name falls back to "prescription.pdf".
        // The bridge only starts the service, so the next two lines run it.
        pageBridge(activity).downloadPdfUrl(" /files/rx-9.pdf ", "");
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services, so the test builds the service from the
        // captured intent and calls its start command.
        Robolectric.buildService(EdoorPrescriptionDownloadService.class, start).create().startCommand(0, 1);
        // The toast comes after the save on a background thread, so the test waits on it before
        // reading the bytes.
        waitFor("download", () -> "Prescription downloaded".equals(ShadowToast.getTextOfLatestToast()));

        assertArrayEquals(pdf, saved.toByteArray());
        assertEquals("prescription.pdf", savedName());
    }

    @Test
    public void pageBase64PdfIsSavedWithAMessageByItsName() throws Exception {
        MainActivity activity = launch(mainIntent());
        byte[] pdf = "%PDF-1.4 receipt".getBytes("UTF-8");
        ByteArrayOutputStream saved = downloadSlot(1);

        // The data: prefix is removed before decoding. A name beginning "Receipt" brings the
        // "Receipt downloaded" message.
        pageBridge(activity).savePdfBase64(
                "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), "Receipt-12.pdf");
        idleFor(50);
        assertEquals("Receipt downloaded", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(pdf, saved.toByteArray());
        assertEquals("Receipt-12.pdf", savedName());

        // The next two saves are inserts 2 and 3, so each needs its own slot.
        downloadSlot(2);
        downloadSlot(3);
        // A bare base64 string with no name gives "PDF downloaded", and a name beginning
        // "prescription" gives "Prescription downloaded".
        pageBridge(activity).savePdfBase64(Base64.encodeToString(pdf, Base64.NO_WRAP), null);
        idleFor(50);
        assertEquals("PDF downloaded", ShadowToast.getTextOfLatestToast());
        pageBridge(activity).savePdfBase64(Base64.encodeToString(pdf, Base64.NO_WRAP), "prescription-3.pdf");
        idleFor(50);
        assertEquals("Prescription downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewDownloadFetchesWithItsCookiesAndOpensTheFile() throws Exception {
        PortalStandIn portal = portal();
        byte[] report = servedFile("files/report.txt", 1200);
        ByteArrayOutputStream saved = downloadSlot(1);
        MainActivity activity = launch(mainIntent());
        // The test then checks that the portal saw this cookie, which shows the fetch reused the
        // WebView's session.
        CookieManager.getInstance().setCookie(CyteToApp.SITE_BASE, "session=abc123");

        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(CyteToApp.SITE_BASE + "/files/report.txt",
                "UA", "attachment; filename=\"report.txt\"", "text/plain", report.length);
        // The view intent is started only after the file is saved, so its appearance marks the
        // end.
        waitFor("file", () -> shadowOf(app).peekNextStartedActivity() != null);

        assertArrayEquals(report, saved.toByteArray());
        assertTrue(portal.received().get(0).cookie.contains("session=abc123"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent points at the file's MediaStore entry, which is insert 1.
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1", view.getData().toString());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void chatFileMissingOnThePortalSaysItCouldNotDownload() throws Exception {
        portal();
        MainActivity activity = launch(mainIntent());
        pageBridge(activity).downloadChatFile("/files/gone.pdf", "gone.pdf", "application/pdf", false);
        waitFor("failure", () -> "Could not download this file".equals(ShadowToast.getTextOfLatestToast()));
        // No insert is recorded, so the failed fetch stopped before anything was written to
        // Downloads.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
