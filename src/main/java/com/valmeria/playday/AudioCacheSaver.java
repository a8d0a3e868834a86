/*
 * Each start is answered by startForeground with a sync-icon notification; IntentService then
 * queues the intent for onHandleIntent on one worker thread and stops when the queue empties, and
 * onDestroy removes the notification. onHandleIntent looks up the map that AudioCacheService
 * registered under FILENAME and writes it to that file. The static broadcast and final write are
 * shared with the loader and the updater.
 */
package com.valmeria.playday;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The {@code AudioCacheSaver} class implements an {@link IntentService} that writes the cache map
 * registered under FILENAME (see {@link AudioCacheService#getCache(String)}) to that file of the
 * app's private files, then broadcasts SAVED or ERROR.
 * <p>
 * It is started with startForegroundService, so it stays in the foreground while it works. It
 * also holds the plumbing that {@link AudioCacheLoader}, {@link AudioCacheUpdater} and
 * {@link FileDownloader} share.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * The id of the notification shown while in the foreground.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        this("AudioCacheSaver");
    }

    /**
     * Lets AudioCacheUpdater name its own worker thread while keeping the foreground handling and
     * shared helpers.
     */
    AudioCacheSaver(String name)
    {
        super(name);
    }

    /**
     * Sends a local broadcast of {@code reply}, adding the extras of the request it answers.
     *
     * @param context The sending context.
     * @param reply   The broadcast, with its action and any extras of its own.
     * @param request The intent the service was started with.
     */
    static void broadcast(Context context, Intent reply, Intent request)
    {
        // An IntentFilter matches only if it lists every category of the intent, so receivers of
        // these replies must include CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied into the reply, replacing any reply extra of the same
        // name.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    /**
     * Writes the map to the named file of the app's private files.
     *
     * @return true if the file was written.
     */
    final boolean write(String fileName, AudioCacheMap cache)
    {
        try
        {
            // cache.write closes the stream; a failed open or write is caught and answers false.
            cache.write(openFileOutput(fileName, MODE_PRIVATE));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start came from startForegroundService, which must be answered by startForeground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // The superclass queues the intent for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // A name with no registered map is not written and is reported as ERROR.
        boolean saved = (cache != null) && write(fileName, cache);
        broadcast(this, new Intent("com.example.playday.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR")), intent);
    }
}
