/*
 * Runs on the IntentService worker thread, one request at a time. It opens the named private file,
 * parses it with AudioCacheMap.read into a map of default size with no listeners, and registers
 * that map with AudioCacheService. Only then does it reply through AudioCacheSaver.broadcast,
 * whose action names the outcome.
 */
package com.valmeria.playday;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The {@code AudioCacheLoader} class implements an {@link IntentService} that reads the cache
 * file FILENAME of the app's private files into a new map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. Each broadcast echoes the extras it
 * was started with, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
        // LOADED is assumed and replaced only when reading fails.
        String result = "LOADED";
        try
        {
            // Registered before LOADED is broadcast, since the receiver looks the map up by name.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(openFileInput(fileName)));
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for a
            // missing file to be told apart from a read failure.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            // Also reached for a malformed line, which read turns into an IOException; no map is
            // registered then.
            result = "ERROR";
        }

        // The reply carries the request's extras, so the receiver gets FILENAME and
        // MERGE_AND_DELETE back with it.
        AudioCacheSaver.broadcast(this, new Intent("com.example.playday.AudioCacheLoader.broadcast." + result), intent);
    }
}
