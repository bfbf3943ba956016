/*
 * Downloads one uri to one file per request on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the request's own extras. CANCEL intents are noted on
 * the main thread in onStartCommand, in the shared cancels map keyed by uri. Both onHandleIntent
 * and the copy loop in download poll that map, so a cancel reaches a download that is already
 * running. onHandleIntent sends DOWNLOADING, checks the response status and content type, hands
 * the copy to download, and closes with one result broadcast.
 */
package com.soltenia.jefactorymp3;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH with the ACCEPT_HEADER, refusing the
 * UNACCEPTABLE_MIME_TYPES. Answers DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras. Only a
 * finished download keeps its file.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra key read from requests and written to replies; senders and receivers
     * must build the same names.
     */
    private static final String EXTRA = "com.soltenia.jefactorymp3.extra.";
    // The TIMESTAMP of the latest CANCEL for each uri
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads run one after another on the worker thread, so a CANCEL is noted here at once: it
     * stops the uri's downloads requested at or before its TIMESTAMP.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later cancel for the same uri replaces the earlier timestamp, and a missing TIMESTAMP
        // counts as 0. CANCEL intents still go to super, so they are queued too, and
        // onHandleIntent drops them because their action is not null.
        if ("com.soltenia.jefactorymp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancel = cancels.get(uri);
        // For example, a cancel stamped 2000 stops requests stamped 1500 or 2000 but not one
        // stamped 2500, so a uri can be requested again after a cancel.
        return cancel != null && cancel >= timestamp;
    }

    private void send(Intent request, String action, Intent reply) {
        reply.setAction("com.soltenia.jefactorymp3.FileDownloader.broadcast." + action);
        // Copying the request's extras lets receivers tell which download a reply belongs to.
        reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only plain download requests, which have no action, are handled here.
        if (intent.getAction() != null)
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        Intent reply = new Intent();
        // Stays CANCELLED when the request was cancelled before it started, so then only this
        // broadcast goes out.
        String result = "CANCELLED";
        try {
            if (!isCancelled(uri, timestamp)) {
                send(intent, "DOWNLOADING", new Intent());
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                // Keeps the media type without parameters, so "audio/mpeg; charset=x" gives
                // "audio/mpeg"; a missing header becomes the text "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
                if (unacceptable != null && unacceptable.contains(type))
                    throw new IOException(uri + ": unacceptable content type " + type);
                // A false result means a cancel arrived mid-copy, and result stays CANCELLED.
                if (download(connection, file, uri, timestamp, intent))
                    result = "DOWNLOADED";
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
            reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            // Removes any partial file so a failed download leaves nothing behind.
            file.delete();
        }
        send(intent, result, reply);
    }

    /**
     * Copies the body to the file; false, with the file deleted, when cancelled meanwhile.
     */
    private boolean download(HttpURLConnection connection, File file, String uri, long timestamp,
            Intent request) throws IOException {
        // total is -1 when the server sends no length; shown starts at 0, so the first chunk
        // always reports progress.
        long total = connection.getContentLengthLong(), done = 0, shown = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (isCancelled(uri, timestamp))
                    break;
                out.write(buffer, 0, n);
                done += n;
                // Sends at most one PROGRESS every 500 ms: chunks at 0, 200 and 600 ms report only
                // at 0 and 600.
                if (System.currentTimeMillis() - shown >= 500) {
                    shown = System.currentTimeMillis();
                    send(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        // Checked again after the streams close, so a cancel arriving after the last chunk still
        // discards the file.
        if (!isCancelled(uri, timestamp))
            return true;
        file.delete();
        return false;
    }
}
