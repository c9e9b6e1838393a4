package com.cyteto.myapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Saves prescription and other PDFs into the public Downloads folder. */
public final class EdoorPrescriptionDownloader {

    private static final String TAG = "EdoorPush";
    private static final String PDF_MIME = "application/pdf";

    /** URLs whose download is running, so a repeated tap on the same alert does not fetch it twice. */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private EdoorPrescriptionDownloader() {}

    /** Hands the download to EdoorPrescriptionDownloadService, which runs it off the caller's thread. */
    public static void start(Context context, String url, String fileName) {
        if (context == null || url == null || url.trim().isEmpty()) return;
        Intent intent = new Intent(context, EdoorPrescriptionDownloadService.class);
        intent.putExtra("downloadUrl", url.trim());
        intent.putExtra("fileName", fileName);
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Prescription download service did not start", e);
        }
    }

    /** Blocks until the PDF is saved; relative URLs are resolved against the portal. */
    public static void download(Context context, String url, String fileName) {
        if (context == null || url == null || url.trim().isEmpty()) return;
        EdoorFileDownloader.download(
            context.getApplicationContext(), url, pdfName(fileName), PDF_MIME, false, "Prescription downloaded");
    }

    /** As download, but a call for a URL whose download is still running does nothing. */
    public static void downloadBlockingOnce(Context context, String absoluteUrl, String fileName) {
        if (absoluteUrl == null || !RUNNING.add(absoluteUrl)) return;
        try {
            download(context, absoluteUrl, fileName);
        } finally {
            RUNNING.remove(absoluteUrl);
        }
    }

    public static void savePdfBytes(Context context, byte[] bytes, String fileName, String message) {
        Context app = context.getApplicationContext();
        try {
            EdoorFileDownloader.saveToDownloads(app, new ByteArrayInputStream(bytes), pdfName(fileName), PDF_MIME);
            EdoorFileDownloader.showToast(app, message);
        } catch (Exception e) {
            Log.e(TAG, "PDF save failed", e);
            EdoorFileDownloader.showToast(app, "Could not download this file");
        }
    }

    private static String pdfName(String fileName) {
        return fileName == null || fileName.trim().isEmpty() ? "prescription.pdf" : fileName.trim();
    }
}
