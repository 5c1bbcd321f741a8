/*
 * Streams one HTTP response into a file and reports its course by local broadcast: DOWNLOADING
 * before connecting, PROGRESS after every buffer, then DOWNLOADED, CANCELLED or ERROR. Status and
 * content-type checks throw IOException, so every failure goes through the one catch, which
 * deletes the file. The destroyed flag, set by onDestroy on the main thread, is what stops a
 * running copy loop.
 */
package com.torvalin.dangdutorgenterbaik;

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

/**
 * Downloads FROM_URI to TO_PATH, one request after another on a worker thread. Every broadcast
 * echoes the request's extras. A download that stops before its end without failing, because this
 * service is destroyed, gives CANCELLED and leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * volatile because onDestroy writes it on the main thread while the worker thread reads it
     * between reads.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // IntentService's own onDestroy does not interrupt a running onHandleIntent, so this flag
        // is what ends the loop.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH"));
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.torvalin.dangdutorgenterbaik.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before any network work, so even a malformed URL shows DOWNLOADING and then ERROR.
        broadcast(intent, "com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.ACCEPT_HEADER"));
            // Only 200 passes: a 404, or even a 206, becomes an IOException and so an ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // Drops parameters and copes with no header: "text/html; charset=utf-8" gives
            // "text/html", and a null type gives "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // Without a list every type is accepted.
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + url);
            }
            // getContentLength gives -1 when the length is unknown, and that is passed on
            // unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // 16 KiB per read, so a 40000-byte body takes at least three reads and three PROGRESS
            // broadcasts.
            byte[] buffer = new byte[16384];
            // The output file is created or truncated only after the status and type checks have
            // passed.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                int count;
                // destroyed is checked before each read; a read already blocked keeps waiting for
                // data or end of stream, as the test's stalled server shows.
                while (!destroyed && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = broadcastIntent(intent,
                            "com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.PROGRESS");
                    // Cumulative: reads of 16384, 16384 and 7232 bytes send 16384, 32768 and
                    // 40000.
                    progress.putExtra("com.torvalin.dangdutorgenterbaik.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.torvalin.dangdutorgenterbaik.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // The loop also ends on a normal end of stream; destroyed tells the two cases apart.
            if (destroyed) {
                file.delete();
                broadcast(intent, "com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.CANCELLED");
            } else {
                broadcast(intent, "com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.DOWNLOADED");
            }
        } catch (IOException e) {
            // Also removes bytes written before the failure; when the failure comes before the
            // file is opened, there is nothing to delete.
            file.delete();
            Intent error = broadcastIntent(intent,
                    "com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.ERROR");
            // toString gives class and message, such as "java.io.IOException: HTTP 404 for ...",
            // which the error test checks the start of.
            error.putExtra("com.torvalin.dangdutorgenterbaik.extra.ERROR_MESSAGE", e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Reached after success, cancellation or error alike.
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, FROM_URI and TO_PATH among them, so a receiver can match
        // the answer to its request.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, action));
    }
}
