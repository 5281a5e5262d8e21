/*
 * Requests are queued and handled one at a time on the service's worker thread, while CANCEL
 * intents are recorded at once on the main thread in cancelTimes, the only state the two threads
 * share. A request is cancelled when a CANCEL for its URI carries a time at or after the request's
 * TIMESTAMP. The worker checks this before connecting, after each buffer read and after the copy
 * ends. Before DOWNLOADING is sent, a request can end early: DOWNLOADED when the target already
 * exists, CANCELLED, or ERROR for a bad HTTP status or a refused content type.
 */
package com.belrelia.audiobook;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports by local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the extras
 * of its request. The file is written next to TO_PATH and moved there only when complete.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.belrelia.audiobook.FileDownloader.action.CANCEL";
    /**
     * The action of each report is this prefix plus its kind, e.g.
     * "com.belrelia.audiobook.FileDownloader.broadcast.PROGRESS".
     */
    private static final String BROADCAST = "com.belrelia.audiobook.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.belrelia.audiobook.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.belrelia.audiobook.extra.TO_PATH";
    /**
     * A request's TIMESTAMP is when it was made, and a CANCEL's is when it was given; isCancelled
     * compares the two.
     */
    private static final String EXTRA_TIMESTAMP = "com.belrelia.audiobook.extra.TIMESTAMP";

    /**
     * Minimum gap between PROGRESS reports during the copy, so at most about two a second plus a
     * final one.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Time of the latest CANCEL per URI. It cancels the requests for that URI made before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on the main thread, since the worker thread is busy with the
     * download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP counts as given now. Each put replaces the entry for
                // its URI, so only the latest cancel is kept.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL is also queued, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP reads 0, so any recorded cancel for its URI stops it. With a
        // cancel at 2000, requests stamped 1500 or 2000 are cancelled and one stamped 2500 is not.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Without OVERWRITE an existing target counts as done, and DOWNLOADED is sent with no
        // connection and no DOWNLOADING.
        if (!intent.getBooleanExtra("com.belrelia.audiobook.extra.OVERWRITE", false) && target.exists()) {
            send(report("DOWNLOADED", intent));
            return;
        }
        // A request cancelled while still queued gets only CANCELLED, before any network use.
        if (isCancelled(intent)) {
            send(report("CANCELLED", intent));
            return;
        }

        // For "/dir/ep.mp3" the data goes to "/dir/ep.mp3.part".
        File part = new File(target.getPath() + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.belrelia.audiobook.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only HTTP connections are checked for a status. Any code but 200, e.g. 206 or 404,
            // ends with an ERROR built from the code and its message.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError(intent, getString(R.string.download_failed_http, code,
                            http.getResponseMessage()));
                    return;
                }
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg";
            // a missing type becomes "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.belrelia.audiobook.extra.UNACCEPTABLE_MIME_TYPES");
            // The list is matched against this normalised type, so its entries must be lower-case
            // and without parameters.
            if (unacceptable != null && unacceptable.contains(type)) {
                sendError(intent, getString(R.string.download_refused_type, type));
                return;
            }

            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE; it
            // is clamped to 0, so TOTAL_BYTES 0 means the size is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            // DOWNLOADING is sent only after the status and type checks pass, so an ERROR from
            // those checks comes without it.
            send(report("DOWNLOADING", intent));

            long done = 0;
            long lastProgress = System.currentTimeMillis();
            // The result of mkdirs is not checked; if the folder is missing, FileOutputStream
            // throws an IOException that the catch below reports.
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after each read of up to 16384 bytes; the chunk just read is
                    // dropped, not written.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // The loop also ends at end of stream, so a cancel that came after the last read is
            // caught here and the finished part file is thrown away.
            if (isCancelled(intent)) {
                part.delete();
                send(report("CANCELLED", intent));
                return;
            }
            // A last PROGRESS with the full count, e.g. done equal to total when the length was
            // known.
            sendProgress(intent, done, total);
            // How renameTo treats an existing destination depends on the platform, so the old file
            // is removed first. This is reached with OVERWRITE, or when the target appeared after
            // the check above.
            if (target.exists()) {
                target.delete();
            }
            // A failed rename becomes an IOException, so the catch deletes the part file and sends
            // ERROR.
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_save_file, target.getPath()));
            }
            send(report("DOWNLOADED", intent));
        } catch (IOException e) {
            // Every connect, read, write or rename failure removes the partial file. The message
            // falls back to toString() when the exception has none.
            part.delete();
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on every exit, including the early returns after sendError.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Copies all extras of the request (FROM_URI, TO_PATH, TIMESTAMP and any others the caller
     * set) so a receiver can match each report to its request.
     */
    private Intent report(String what, Intent request) {
        Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    /**
     * Both counts are longs in bytes, and TOTAL_BYTES is 0 when the size is unknown.
     */
    private void sendProgress(Intent request, long done, long total) {
        Intent broadcast = report("PROGRESS", request);
        broadcast.putExtra("com.belrelia.audiobook.extra.PROGRESS_BYTES", done);
        broadcast.putExtra("com.belrelia.audiobook.extra.TOTAL_BYTES", total);
        send(broadcast);
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = report("ERROR", request);
        broadcast.putExtra("com.belrelia.audiobook.extra.ERROR_MESSAGE", message);
        send(broadcast);
    }

    /**
     * Local broadcasts reach only receivers registered with LocalBroadcastManager in this process.
     */
    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
