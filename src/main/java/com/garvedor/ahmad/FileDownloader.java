/*
 * Fetches one URL per queued intent into a local file and streams the outcome as local broadcasts
 * that echo the job's extras, so receivers can tell jobs apart. Checks run in order: existing
 * target, HTTP status, then content type. Only after all three pass is the file opened and
 * written.
 */
package com.garvedor.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one job at a time. Each stage goes out as a
 * FileDownloader.broadcast action carrying the job's extras: DOWNLOADING when the transfer starts,
 * PROGRESS as bytes arrive, DOWNLOADED when the whole body is at TO_PATH, and ERROR, with no file
 * left behind, on an HTTP error, an unacceptable content type or an IOException.
 */
public class FileDownloader extends IntentService {

    /**
     * Made in onCreate, which runs before any onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final File file = new File(intent.getStringExtra("com.garvedor.ahmad.extra.TO_PATH"));
        final ArrayList<String> unacceptables =
                intent.getStringArrayListExtra("com.garvedor.ahmad.extra.UNACCEPTABLE_MIME_TYPES");

        // Without OVERWRITE, an existing target is refused before any network request.
        if (file.exists() && !intent.getBooleanExtra("com.garvedor.ahmad.extra.OVERWRITE", false)) {
            broadcastError(intent, file + " exists");
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.garvedor.ahmad.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.garvedor.ahmad.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request and waits for the status line, so network failures
            // surface here as IOException.
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();

            // An HTTP error leaves any existing file alone, because the file is opened only in the
            // success branch.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
            }
            else if (type != null && unacceptables != null &&
                    unacceptables.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                // The media type is compared without parameters, trimmed and lower-cased:
                // "Audio/MPEG; charset=x" matches the entry "audio/mpeg", so list entries must be
                // lower case.
                broadcastError(intent, "Unacceptable content type " + type);
            }
            else {
                broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));

                // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then
                // carries -1.
                final long totalBytes = connection.getContentLength();
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                try {
                    // One PROGRESS broadcast per read, and each read is up to 64 KiB.
                    final byte[] buffer = new byte[65536];
                    long progressBytes = 0;
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;

                        final Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra("com.garvedor.ahmad.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.garvedor.ahmad.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                } finally {
                    // The output closes first so its data is flushed, and both streams close even
                    // when a read or write throws.
                    out.close();
                    in.close();
                }
                broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
            }
        } catch (IOException exc) {
            // Removes the partial file; this also runs when the failure came before any writing.
            file.delete();
            broadcastError(intent, exc.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, the early error branches included.
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries all of the job's extras, FROM_URI and TO_PATH among them.
     */
    private Intent broadcast(Intent job, String name) {
        final Intent intent = new Intent("com.garvedor.ahmad.FileDownloader.broadcast." + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(job);

        return intent;
    }

    private void broadcastError(Intent job, String message) {
        final Intent intent = broadcast(job, "ERROR");

        intent.putExtra("com.garvedor.ahmad.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
