/*
 * Downloads a file on a background thread into the public Downloads folder and can open it
 * afterwards. start cleans the file name, settles on a MIME type, shows a toast and runs download
 * on a new thread; download makes the URL absolute, sends the WebView's cookies, checks the
 * status, refines the MIME type from the response and hands the stream to saveToDownloads. That
 * method writes through MediaStore on Android 10+ and to a file exposed by FileProvider on older
 * versions, removing the partial item on failure. Errors end in download, which reports them with
 * a toast.
 */
package com.cyteto.myapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads chat files into the public Downloads folder and optionally opens them. */
public final class EdoorFileDownloader {

    private EdoorFileDownloader() {}

    public static void start(
        Context context,
        String url,
        String fileName,
        String mimeType,
        boolean openAfterDownload
    ) {
        // Returns silently, with no toast, when there is no context or the URL is blank.
        if (context == null || url == null || url.trim().isEmpty()) return;
        // The application context is used because the thread may outlive the calling activity.
        Context appContext = context.getApplicationContext();
        String safeName = safeName(fileName);
        String resolvedMime = normalizeMime(safeName, mimeType);
        showToast(appContext, openAfterDownload ? "Opening file…" : "Downloading file…");
        // A null doneMessage makes download use its default success toast.
        new Thread(() -> download(appContext, url, safeName, resolvedMime, openAfterDownload, null), "edoor-chat-file")
            .start();
    }

    /** Blocks until done; doneMessage replaces the default success toast when it is not null. */
    static void download(
        Context context,
        String rawUrl,
        String fileName,
        String mimeType,
        boolean openAfterDownload,
        String doneMessage
    ) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL target = resolveUrl(rawUrl);
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(120_000);
            // HttpURLConnection follows redirects only when the protocol stays the same, so a
            // switch between http and https is not followed.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "*/*");
            // The request carries the cookies the WebView holds for this URL.
            String cookies = CookieManager.getInstance().getCookie(target.toString());
            if (cookies != null && !cookies.trim().isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }

            int status = connection.getResponseCode();
            // Non-2xx statuses are thrown so the catch below shows the failure toast.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }
            String responseMime = connection.getContentType();
            // The response type is used only when no specific type was supplied;
            // "application/octet-stream" is normalizeMime's fallback. A header such as
            // "application/pdf; charset=binary" becomes "application/pdf".
            if (mimeType == null || "application/octet-stream".equals(mimeType)) {
                if (responseMime != null) mimeType = responseMime.split(";")[0].trim();
            }
            inputStream = connection.getInputStream();
            Uri publicUri = saveToDownloads(context, inputStream, fileName, mimeType);

            // doneMessage wins; otherwise the toast depends on whether the file will be opened.
            showToast(context, doneMessage != null ? doneMessage
                : openAfterDownload ? "File ready" : "Downloaded to Downloads");
            if (openAfterDownload && publicUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(publicUri, mimeType);
                // NEW_TASK is required when starting an activity from a non-activity context, and
                // the read grant lets the viewer open the content or FileProvider URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { context.startActivity(intent); }
                catch (Exception ignored) {
                    showToast(context, "Downloaded, but no app can open this file");
                }
            }
        } catch (Exception failure) {
            Log.e("EdoorChatFile", "File download failed", failure);
            showToast(context, "Could not download this file");
        } finally {
            // Close failures are ignored so they cannot replace the result already reported.
            if (inputStream != null) try { inputStream.close(); } catch (Exception ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    /** Writes the stream into the public Downloads folder and returns the new file's URI. */
    static Uri saveToDownloads(
        Context context,
        InputStream inputStream,
        String fileName,
        String mimeType
    ) throws Exception {
        OutputStream outputStream = null;
        Uri publicUri = null;
        File fallbackFile = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                // IS_PENDING 1 keeps the entry hidden from other apps until it is fully written;
                // the update below clears it.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                publicUri = context.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values
                );
                if (publicUri == null) throw new IllegalStateException("Downloads unavailable");
                outputStream = context.getContentResolver().openOutputStream(publicUri);
                if (outputStream == null) throw new IllegalStateException("Cannot create file");
                copy(inputStream, outputStream);
                // The stream is closed before clearing IS_PENDING and then nulled so the finally
                // block does not close it a second time.
                outputStream.close();
                outputStream = null;
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                context.getContentResolver().update(publicUri, values, null, null);
            } else {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloads.exists() && !downloads.mkdirs()) {
                    throw new IllegalStateException("Downloads unavailable");
                }
                // A name that already exists gets a timestamp suffix instead of overwriting the
                // existing file.
                fallbackFile = uniqueFile(downloads, fileName);
                outputStream = new FileOutputStream(fallbackFile);
                copy(inputStream, outputStream);
                outputStream.close();
                outputStream = null;
                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider"; if it does not, the exception deletes the written file.
                publicUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    fallbackFile
                );
            }
            return publicUri;
        } catch (Exception failure) {
            // The inserted entry on Android 10+, or the written file on older versions, is deleted,
            // so a failed download leaves no partial item in Downloads.
            if (publicUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try { context.getContentResolver().delete(publicUri, null, null); }
                catch (Exception ignored) {}
            }
            if (fallbackFile != null) fallbackFile.delete();
            // Rethrown so download shows its failure toast.
            throw failure;
        } finally {
            // Only reached with an open stream when an exception interrupted the write before the
            // explicit close.
            if (outputStream != null) try { outputStream.close(); } catch (Exception ignored) {}
        }
    }

    private static URL resolveUrl(String value) throws Exception {
        // The trimmed value is made absolute by CyteToApp.toAbsoluteUrl; a malformed result
        // throws, and download reports it as a failure.
        return new URL(CyteToApp.toAbsoluteUrl(value.trim()));
    }

    private static void copy(InputStream input, OutputStream output) throws Exception {
        // Copies in 16 KiB chunks until read returns -1, then flushes.
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        output.flush();
    }

    private static String normalizeMime(String fileName, String mimeType) {
        // Any value containing a slash is kept without its parameters, so "image/png; q=1" becomes
        // "image/png"; values without a slash fall through to the extension guess.
        if (mimeType != null && mimeType.contains("/")) return mimeType.split(";")[0].trim();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String guessed = extension == null ? null :
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return guessed == null ? "application/octet-stream" : guessed;
    }

    private static String safeName(String value) {
        // Replaces the characters \ / : * ? " < > | with underscores, so "a/b:c.pdf" becomes
        // "a_b_c.pdf"; a null or blank name gets a timestamped "chat_file_" name.
        String clean = value == null ? "" : value.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return clean.isEmpty() ? "chat_file_" + System.currentTimeMillis() : clean;
    }

    private static File uniqueFile(File directory, String name) {
        File file = new File(directory, name);
        if (!file.exists()) return file;
        // Requiring dot > 0 treats a leading-dot name like ".notes" as having no extension, so
        // "scan.pdf" becomes "scan_<millis>.pdf" but ".notes" becomes ".notes_<millis>".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        return new File(directory, base + "_" + System.currentTimeMillis() + ext);
    }

    static void showToast(Context context, String message) {
        // Toasts need a looper thread, so posting to the main looper lets the download thread call
        // this method.
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        );
    }
}
