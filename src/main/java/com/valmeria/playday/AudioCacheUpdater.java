/*
 * Extends AudioCacheSaver, so it too runs in the foreground and uses its write and broadcast. The
 * registered map is preferred, so its status listener hears of the change and later saves keep it;
 * only without one is the file read into a new map, which is written and then dropped.
 */
package com.valmeria.playday;

import android.content.Intent;

import java.io.IOException;

/**
 * The {@code AudioCacheUpdater} class implements an {@link android.app.IntentService} that, on
 * SET_DOWNLOADED, records the item KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME, taking the map registered under that name or else reading the file, and
 * saves the file. It then broadcasts SAVED, or ERROR when it cannot, with the extras it was
 * given.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.playday.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.playday.extra.KEY");
        boolean saved = false;
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing file throws FileNotFoundException, caught below as ERROR, so no file
                // is made for an unknown cache.
                cache = AudioCacheMap.read(openFileInput(fileName));
            }

            // Path and flag are set before the status, so a listener told DOWNLOADED finds them
            // already in place.
            cache.setItemPath(key, intent.getStringExtra("com.example.playday.extra.PATH"));
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            saved = write(fileName, cache);
        }
        catch (IOException e)
        { /* Reported as ERROR below. */ }

        broadcast(this, new Intent("com.example.playday.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR")), intent);
    }
}
