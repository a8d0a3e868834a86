/*
 * Turns download intents into files and status broadcasts. onStartCommand runs on the main thread
 * and marks a URI cancelled at once. Every intent, the cancel included, then waits in the
 * IntentService queue, and onHandleIntent takes them one at a time on a single worker. A marked
 * request that is still queued skips straight to CANCELLED, a running one sees the mark between
 * buffer reads, and the queued cancel clears the mark only after every earlier request is done.
 * The cancelled set is the only state shared between the two threads.
 */
package com.valmeria.playday;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code FileDownloader} class implements an {@link IntentService} that downloads FROM_URI
 * over HTTP to TO_PATH, one request at a time.
 * <p>
 * It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES so far of TOTAL_BYTES), then DOWNLOADED, or
 * ERROR with an ERROR_MESSAGE, or CANCELLED; a failed or cancelled download leaves no file. Each
 * broadcast carries the extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, and
 * AUTOPLAY and AUTOPLAY_INTENT as they came).
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.playday.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.example.playday.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.example.playday.extra.FROM_URI";

    /**
     * The URIs to cancel. Set on the main thread in onStartCommand, read on the worker thread,
     * and cleared when the worker reaches the CANCEL, by which time every request queued before
     * it has been handled.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The mark is set here rather than in onHandleIntent, because a cancel waiting in the
        // queue would only run after the download it targets had finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Example: download A, cancel A, download A. The first ends CANCELLED, the cancel removes
        // the mark, and the third downloads normally.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled.remove(fromUri);
            return;
        }

        Intent result = new Intent(BROADCAST + "CANCELLED");
        // A marked request sends no DOWNLOADING, so its statuses go straight from queued to
        // cancelled.
        if (!cancelled.contains(fromUri))
        {
            AudioCacheSaver.broadcast(this, new Intent(BROADCAST + "DOWNLOADING"), intent);
            result = download(intent, fromUri);
        }

        AudioCacheSaver.broadcast(this, result, intent);
    }

    /**
     * Downloads the file of the request, deleting what was written unless it succeeds.
     *
     * @return The broadcast that tells the result.
     */
    private Intent download(Intent intent, String fromUri)
    {
        File file = new File(intent.getStringExtra("com.example.playday.extra.TO_PATH"));
        Intent result;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.playday.extra.ACCEPT_HEADER"));

            // Any code but 200, including other 2xx codes, becomes an ERROR whose message holds
            // the code and the server's reason phrase, such as HTTP 404 followed by that phrase.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            // The MIME type is the part of the Content-Type before any parameters.
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.example.playday.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: text/html; charset=utf-8 is checked as text/html. The match is
            // case-sensitive, and a response with no Content-Type passes. Both refusals happen
            // before the output file is opened, so no file is created.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable MIME type " + type);
            }

            // This is -1 when the length is unknown, as with a chunked reply, and it is sent on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                // The mark is tested before every read, so a cancel stops the copy within one
                // 8192-byte buffer.
                for (int n; !cancelled.contains(fromUri) && ((n = in.read(buffer)) >= 0); )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS is sent per read; a 20000-byte body takes at least three reads,
                    // and the last broadcast carries 20000 of 20000.
                    AudioCacheSaver.broadcast(this, new Intent(BROADCAST + "PROGRESS")
                            .putExtra("com.example.playday.extra.PROGRESS_BYTES", done)
                            .putExtra("com.example.playday.extra.TOTAL_BYTES", total), intent);
                }
            }

            // The mark is tested again because the loop also stops at the end of the stream, and a
            // cancel that arrives after the last read still counts.
            result = new Intent(BROADCAST + (cancelled.contains(fromUri) ? "CANCELLED" : "DOWNLOADED"));
        }
        catch (IOException e)
        {
            result = new Intent(BROADCAST + "ERROR").putExtra("com.example.playday.extra.ERROR_MESSAGE", e.getMessage());
        }
        finally
        {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Every outcome except DOWNLOADED deletes the file; when it was never created, the delete
        // simply returns false.
        if (!(BROADCAST + "DOWNLOADED").equals(result.getAction())) {
            file.delete();
        }

        return result;
    }
}
