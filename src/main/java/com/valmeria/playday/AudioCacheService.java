package com.valmeria.playday;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code AudioCacheService} class implements a {@link Service} used
 * to manage an audio cache.
 *
 * @see Service
 * @see AudioCacheApi
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /* Static constants
     ******************************************************************************************************/

    /**
     * The default cache size.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The name used for shared preferences.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * The prefix to use for not-found flag preferences.
     */
    private static final String NOTFOUND_PREF_PREFIX = "notfound_";

    /**
     * The id used for the download notification.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * The id string for the notification channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Map containing all known cache files.
     */
    private static Map<String, AudioCacheMap> caches;


    /* Private data
     ******************************************************************************************************/

    /**
     * The file name of the current cache file.
     */
    private String currentFileName = "";

    /**
     * The file name to start loading as soon as the current one has been saved.
     */
    private String nextFileName = "";

    /**
     * Broadcast receiver used to receive file download information.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast receiver used to receive cache save information.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcast receiver used to receive cache load information.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The name of the file currently being saved.
     */
    private String pendingSaveFile;

    /**
     * The name of the file currently being loaded.
     */
    private String loadingFileName;

    /**
     * The timestamp of the last change made to the current cache file.
     */
    private long lastChangeTime;

    /**
     * The time the current cache file was last saved.
     */
    private long lastSaveTime;

    /**
     * The time the pending save was started.
     */
    private long saveStartTime;

    /**
     * The instance of the {@code NotificationManager service}.
     */
    private NotificationManager notificationManager;

    /**
     * The {@code NotificationCompat.Builder} used to create the download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Local broadcast manager used to send broadcasts notifications.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Current status listener.
     */
    private StatusListener listener;


    /* Private methods
     ******************************************************************************************************/

    /**
     * Returns the default cache size.
     *
     * @return The default cache size.
     */
    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Displays the notification used while download files.
     *
     * @param notification The {@code Notification} to use.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Counts one active download per call and posts the foreground notification under the same
        // id each time. The count falls back in the DOWNLOADED, CANCELLED and ERROR handlers, and
        // the foreground state ends when it reaches zero.
        ++activeDownloads;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The current count of active downloads.
     */
    private int activeDownloads;

    /**
     * Puts the cache map for the specified file in the map of known caches.
     *
     * @param fileName The name of the file.
     * @param cache    The cache to add.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        // ConcurrentHashMap rejects null keys and values. A null or empty name is therefore
        // ignored, and a null cache removes the entry instead of being stored.
        if ((fileName != null) && (fileName.length() > 0))
        {
            // The map is static, so registrations outlive a single service instance and are
            // visible to all code in the process.
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null)
            {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Gets the cache map for the specified file from the map of known caches.
     *
     * @param fileName The name of the file.
     * @return The AudioCacheMap instance.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        // Returns null for a null or empty name, before anything has been registered, or for a
        // name that is not registered.
        AudioCacheMap cache = null;
        if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
            cache = caches.get(fileName);
        }

        return cache;
    }

    /**
     * Sets the not found flag for the specified file.
     *
     * @param context  The current application context.
     * @param fileName The file to mark.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor prefs = sharedPrefs.edit();
                if (prefs != null)
                {
                    // Example key: the file name "a.cache" is stored as "notfound_a.cache". The
                    // flag is only ever set to true, and loadAndMerge reads it.
                    prefs.putBoolean(NOTFOUND_PREF_PREFIX + fileName, true);
                    prefs.apply();
                }
            }
        }
    }

    /**
     * Starts the saver service.
     *
     * @param fileName The name of the file to save.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null))
        {
            // Only one save per file name runs at a time. A second request for the file already
            // pending is dropped until a SAVED, CANCELLED or ERROR broadcast for it clears
            // pendingSaveFile.
            if (!fileName.equals(pendingSaveFile))
            {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver starts, so the map can be found under this name
                // through getCache.
                registerCache(fileName, cache);

                serviceIntent.putExtra("com.example.playday.extra.FILENAME", fileName);
                pendingSaveFile = fileName;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later, a service started this way must call startForeground
                // shortly after it starts, or the system reports an error.
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    /**
     * Updates the pointer to the current AudioCacheMap instance and the current filename.
     *
     * @param fileName   The name of the file represented by the new cache.
     * @param keepCurrent Indicates whether or not the contents of the current cache should be preserved.
     */
    private void switchCache(String fileName, boolean keepCurrent)
    {
        // If no map is registered under the name, the current map (with keepCurrent) or else a
        // fresh empty map becomes current at once and the file is loaded in the background. The
        // LOADED broadcast then calls back here with keepCurrent true, so this interim map is
        // merged into the loaded one.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null)
        {
            /* Keep or create the interim cache instance and start loading the file. */
            if (!keepCurrent || (this.cache == null)) {
                this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
            }
            this.cache.listener = statusListener;

            registerCache(fileName, this.cache);
            startLoader(fileName);
        }
        else
        {
            /* Set the eviction callback and status listener. */
            cache.evictionCallback = cacheCallback;
            cache.listener = statusListener;

            if (keepCurrent)
            {
                if ((this.cache != null) && (cache != this.cache)) {
                    // The current map's entries are merged into the map being switched to, so that
                    // map ends up holding both.
                    cache.mergeFrom(this.cache);
                }
            }

            this.cache = cache;
        }

        // Set after the map is chosen. The loader's LOADED handler only applies a result whose
        // name equals currentFileName.
        currentFileName = fileName;
    }

    /**
     * Saves the current cache file if it is "dirty".
     */
    private void flushCache()
    {
        // Starts a save only when a status change is newer than the last completed save.
        if (hasPendingChanges())
        {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Broadcasts via the local broadcast manager that the file is already in the cache
     *
     * @param fromUri The source uri.
     * @param toFile  The local file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.playday.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playday.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.playday.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whether or not the current cache file "dirty".
     *
     * @return true if the cache needs to be saved.
     */
    private boolean hasPendingChanges()
    {
        // Both are wall-clock times in milliseconds. For example, a change at 1000 after a save at
        // 900 makes the cache dirty; a save started at 1200 makes it clean again once it completes.
        // Only a SAVED broadcast advances lastSaveTime.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Returns the {@code Builder} used to create the notification used to active downloads.
     *
     * @return The {@code NotificationCompat.Builder} instance.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Built once and reused. Callers set content text and progress on this shared builder,
            // so each use overwrites what the previous one left. setOnlyAlertOnce keeps repeated
            // progress updates under the same id from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Starts the service to save the current cache file.
     *
     * @param fileName The name of the file to save.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cache);
    }
    
    /**
     * The AudioCacheMap eviction callback.
     */
    private AudioCacheMap.EvictionListener cacheCallback = new AudioCacheMap.EvictionListener()
    {
        // Java runs field initializers in the order they are written. This field must stay above
        // the cache field, or the initial cache would be built with a null eviction callback.
        @Override
        public final void onEvicted(String item, String itemPath, boolean isDeleted)
        {
            // Runs when the map evicts an item. isDeleted tells whether the item's file was
            // removed; a failed delete is reported as an error naming the path.
            if (isDeleted) {
                broadcastDeleted(item, itemPath);
            } else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, itemPath));
            }
        }
    };

    /**
     * The {@code AudioCacheMap} for the current file.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);

    /**
     * Set of file names currently being downloaded.
     */
    private Set<String> pendingUrls;

    /**
     * Adds the specified Uri to the set of files being downloaded.
     *
     * @param fromUri The Uri to add.
     */
    private void addPendingUrl(String fromUri)
    {
        // The set is dropped to null whenever it empties, so it is recreated here on demand.
        // isPending treats null as empty.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(fromUri);
    }

    /**
     * Starts the service to load the specified file.
     *
     * @param fileName The name of the file to load.
     */
    final void startLoader(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            // A request for the file already loading is ignored until a loader broadcast clears
            // loadingFileName.
            if (!fileName.equals(loadingFileName))
            {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.example.playday.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(serviceIntent);

                if (fileName.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }


    /* Implementation of AudioCacheApi
     ******************************************************************************************************/

    /**
     * Saves an integer value for the specified item.
     *
     * @param item      The key of the item.
     * @param value     A integer to store along with the item.
     */
    @Override
    public final void setItemInt(String item, int value)
    {
        if (cache != null) {
            cache.setItemInt(item, value);
        }
    }

    /**
     * Saves a value and status for the specified item.
     *
     * @param item      The key of the item.
     * @param value     A integer to store along with the item.
     * @param status    A status to store along with the item.
     */
    @Override
    public final void setItemIntStatus(String item, int value, CacheItem.CacheStatus status)
    {
        if (cache != null) {
            cache.setItemIntStatus(item, value, status);
        }
    }

    /**
     * Saves the specified status for the specified item.
     *
     * @param item   The key of the item.
     * @param status A status to store along with the item.
     */
    @Override
    public final void setItemStatus(String item, CacheItem.CacheStatus status)
    {
        if (cache != null) {
            cache.setItemStatus(item, status);
        }
    }

    /**
     * Broadcasts a notification that the file identified by {@code uri} has finished downloading to
     * the location specified by {@code toFile}.
     *
     * @param uri    The Uri of the downloaded file.
     * @param toFile The path to the downloaded file.
     */
    final void broadcastDownloaded(String uri, String toFile)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.playday.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playday.extra.FROM_URI", uri);
        intent.putExtra("com.example.playday.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a boolean value for the specified item.
     *
     * @param item      The key of the item.
     * @param value     A boolean to store along with the item.
     */
    @Override
    public final void setItemFlag(String item, boolean value)
    {
        if (cache != null) {
            cache.setItemFlag(item, value);
        }
    }

    /**
     * Downloads a file using the {@code FileDownloader service} if the resource of which doesn't
     * already exist.
     *
     * @param fromUri the Uri of the resource to get.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingPlayIntent)
    {
        // A URI that is already queued or downloading is reported as accepted, and no second
        // download is started.
        if (isPending(fromUri)) {
            return true;
        }

        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }

        // Without overwrite, an item that is stored and whose file still exists is served from the
        // cache. It is marked READY and announced with ALREADY_IN_CACHE instead of being
        // downloaded.
        if (!overwrite)
        {
            if (cache.isStored(fromUri))
            {
                String fileName = cache.getItemPath(fromUri);
                if (new File(fileName).exists())
                {
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, fileName);
                    return true;
                }
            }
        }

        // When storage is unavailable, nothing is queued and false is returned.
        if (StorageUtils.isAvailable())
        {
            cache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // Creates the cache directory if needed; a directory that already exists is fine.
            new File(cache.getDirectory()).mkdirs();

            /* Assign a fresh local path to the item. */
            String filePath = cache.createItemPath(fromUri);
            cache.setItemPath(fromUri, filePath);

            /* Create and start the intent to start the file download service. */
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.playday.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.playday.extra.TO_PATH", cache.getItemPath(fromUri));
            intent.putExtra("com.example.playday.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.playday.extra.AUTOPLAY", autoplay);
            // The cache file name travels with the request and comes back in the downloader's
            // broadcasts. FileDownloaderReceiver compares it with currentFileName to decide which
            // cache the result belongs to.
            intent.putExtra("com.example.playday.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.example.playday.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingPlayIntent != null) {
                intent.putExtra("com.example.playday.extra.AUTOPLAY_INTENT", pendingPlayIntent);
            }

            intent.putExtra("com.example.playday.extra.OVERWRITE", false);

            ArrayList<String> unacceptable = new ArrayList<>();
            // An HTML response is refused, so it is not stored as an audio file.
            unacceptable.add("text/html");

            intent.putStringArrayListExtra("com.example.playday.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // Only a download that is started adds to activeDownloads. The empty content text
            // clears the file name a previous progress update left in the shared builder.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // Recorded after the service is started. isPending checks this set to skip repeat
            // requests and to decide whether a finishing download lowers activeDownloads.
            addPendingUrl(fromUri);

            return true;
        }

        return false;
    }

    /**
     * Returns the cache directory.
     *
     * @return The absolute path of the cache directory.
     */
    @Override
    public final String getCacheDirectory()
    {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Broadcasts a notification that the contents of the file identified by {@code uri} located at
     * the specified by {@code itemPath} has been removed from the cache. This notification is only
     * broadcast if the file was successfully deleted.
     *
     * @param uri      The Uri associated with the cache item.
     * @param itemPath The location of the cache item.
     */
    final void broadcastDeleted(String uri, String itemPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.playday.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playday.extra.FROM_URI", uri);
        intent.putExtra("com.example.playday.extra.TO_PATH", itemPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a notification that an error occurred.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.playday.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playday.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads the contents of the specified file and adds them to the contents of the current cache.
     *
     * @param fileName The name of the file to load.
     */
    @Override
    public final void loadAndMerge(String fileName)
    {
        // fileName must not be null. Files flagged by markNotFound are skipped, and so is the
        // current file. Otherwise the loader is asked to merge the file into the current cache and
        // delete it.
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            if (fileName.length() > 0)
            {
                SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
                if (sharedPrefs != null) {
                    notFound = sharedPrefs.getBoolean(NOTFOUND_PREF_PREFIX + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(currentFileName))
            {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.example.playday.extra.FILENAME", fileName);
                serviceIntent.putExtra("com.example.playday.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Broadcasts a notification that an error occurred for the specified item.
     *
     * @param uri          The item the error refers to.
     * @param errorMessage The error message to send.
     */
    final void broadcastErrorMessage(String uri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.playday.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playday.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.playday.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the current filename and cache.
     *
     * @param fileName The file to load.
     */
    @Override
    public final void setCurrentFile(String fileName)
    {
        // fileName must not be null; an empty name is ignored.
        if (fileName.length() > 0)
        {
            boolean keepCurrent = false;

            if (cache != null)
            {
                /* No need to do anything if we are already using this file. */
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // A map with no file name has nowhere to be saved, so its contents are carried
                // into the map of the new file instead.
                if ((currentFileName == null) || (currentFileName.length() <= 0))
                {
                    /* We have a cache with no file name; keep its contents in the
                     * cache of the new file. */
                    keepCurrent = true;
                }
                else
                {
                    /* Register and save the current cache before switching. */
                    registerCache(currentFileName, cache);
                    // The outgoing map is registered and saved under its own name before
                    // switching. Switching back later then finds it through getCache instead of
                    // reloading it.
                    saveCache(currentFileName);
                }
            }

            switchCache(fileName, keepCurrent);
        }
    }

    /**
     * Detects whether or not the file associated with the given Uri is queued for download by
     * the {@code FileDownloader service}.
     *
     * @param fromUri The Uri of the resource to be downloaded.
     *
     * @return true if a bookkeeping record was found and indicated that the resource has at
     *                        least been requested.
     */
    final boolean isPending(String fromUri)
    {
        return ((pendingUrls != null) && (fromUri != null) && (pendingUrls.contains(fromUri)));
    }

    /**
     * Downloads a file using the {@code FileDownloader service} if the resource of which doesn't
     * already exist.
     *
     * @param fromUri the Uri of the resource to get.
     *
     * @return true if the download request was queued.
     */
    @Override
    public final boolean download(String fromUri)
    {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Cancels the specified download.
     *
     * @param fromUri The item key of the file to download.
     */
    @Override
    public final void cancelDownload(String fromUri)
    {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            CacheItem.CacheStatus status = cache.getItemStatus(fromUri);
            // Only a download that is still queued or running is cancelled; for any other status
            // the call does nothing.
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
            {
                Context context = getApplicationContext();
                Intent intent = new Intent("com.example.playday.FileDownloader.action.CANCEL", null, context, FileDownloader.class);

                intent.putExtra("com.example.playday.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.playday.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.playday.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Initiates deletion of the specified cache file.
     *
     * @param fromUri The item key of the file to delete.
     *
     * @return true if the task is queued to be executed.
     */
    @Override
    public final boolean deleteCacheFile(String fromUri)
    {
        // Returns false when there is no cache, no URI, no storage, or no stored item to delete.
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0) ||
                !StorageUtils.isAvailable() || !cache.isStored(fromUri)) {
            return false;
        }

        final String path = cache.getItemPath(fromUri);
        // An empty path still returns true, and the item is left unchanged.
        if ((path != null) && (path.length() > 0))
        {
            if (new File(path).exists())
            {
                // The item is updated in the callback, after the task reports its result, not at
                // this point.
                new FileDeleteTask(new FileDeleteTask.Callback()
                {
                    @Override
                    public void onResult(boolean success)
                    {
                        if (success)
                        {
                            /* The file was successfully deleted; clear the downloaded flag. */
                            cache.setItemFlag(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else
                        {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            }
            else
            {
                /* The cached file was not found, clear the downloaded flag. */
                cache.setItemFlag(fromUri, false);
                cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        // With no cache, empty values are returned instead of null.
        return ((cache != null) ? cache.getItem(fromUri) : CacheItem.empty());
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return ((cache != null) ? cache.containsItem(fromUri) : false);
    }

    @Override
    public final boolean isStored(String fromUri)
    {
        return ((cache != null) ? cache.isStored(fromUri) : false);
    }

    @Override
    public final String getItemLocation(String key)
    {
        return ((cache != null) ? cache.getItemPath(key) : "");
    }

    @Override
    public final String getItemKey(String fileName)
    {
        return ((cache != null) ? cache.getItemKey(fileName) : "");
    }

    private StatusListener statusListener = new StatusListener()
    {
        /**
         * Records the change, broadcasts the new status of the item and forwards it to the
         * current status listener.
         *
         * @param key The key of the item to report on.
         * @param status The current state of the item.
         */
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            // Every status change marks the cache dirty, so the next flushCache saves it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.playday.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.playday.extra.STATUS", status.name());
            intent.putExtra("com.example.playday.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /* Broadcast receiver implementations
     ******************************************************************************************************/

    /**
     * The {@code FileDownloaderReceiver} class implements a {@link android.content.BroadcastReceiver}.
     * <p>
     * This class receives and handles notifications from the {@link FileDownloader} service.
     *
     * @see BroadcastReceiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.example.playday.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the cache file that is now current. For
            // another file, the current cache is still updated if it happens to contain the item.
            final boolean usingCurrentFile = ((cacheFileName != null) && (cacheFileName.equals(currentFileName)));

            // This test is a separate if rather than part of the else-if chain below. An action
            // matches at most one name, so at most one branch runs.
            if ("com.example.playday.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.playday.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    /* If we aren't caching this file, we're done. */
                    if (usingCurrentFile || cache.containsItem(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.example.playday.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingUrl(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.playday.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.playday.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.example.playday.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.example.playday.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.playday.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    /* If we aren't caching this file, we're done. */
                    if (usingCurrentFile || cache.containsItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.playday.extra.TO_PATH");
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        /* Start playing if requested. */
                        if (intent.getBooleanExtra("com.example.playday.extra.AUTOPLAY", false))
                        {
                            PendingIntent pending = intent.getParcelableExtra("com.example.playday.extra.AUTOPLAY_INTENT");
                            if (pending != null)
                            {
                                try
                                {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                { /* Ignore. */ }
                            }
                        }

                        /* Remember whether this download counts as an active one. */
                        boolean itemWasPending = (usingCurrentFile || isPending(fromUri));
                        // itemWasPending must be read before the URI is removed from pendingUrls
                        // below, since isPending looks in that set.
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads counted as active lower the counter, and the count is
                        // clamped at zero. Once none remain, the cache is saved if dirty and the
                        // foreground notification is removed.
                        if (itemWasPending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is recorded in that file by
                    // AudioCacheUpdater. Its SAVED broadcast then finishes the item in
                    // AudioCacheUpdaterReceiver.
                    if (!usingCurrentFile)
                    {
                        /* Invoke the updater service. */
                        final String toPath = intent.getStringExtra("com.example.playday.extra.TO_PATH");
                        if ((cacheFileName != null) && !cacheFileName.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty())
                        {
                            Context localContext = getApplicationContext();
                            Intent updaterIntent = new Intent("com.example.playday.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    localContext, AudioCacheUpdater.class);

                            if (intent != null) {
                                // Forwarding all extras carries AUTOPLAY and AUTOPLAY_INTENT to
                                // the updater. AudioCacheUpdaterReceiver reads those same keys
                                // from its SAVED broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            /* Set these after putExtras() so they take precedence. */
                            updaterIntent.putExtra("com.example.playday.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.example.playday.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.playday.extra.PATH", toPath);

                            // The same foreground-start rule as for the saver applies to the
                            // updater.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.playday.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.playday.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    /* If we aren't caching this file, we're done. */
                    if (usingCurrentFile || cache.containsItem(fromUri))
                    {
                        long elapsed = intent.getLongExtra("com.example.playday.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.playday.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.playday.extra.TO_PATH");
                        String fileName = "";

                        if (toPath != null)
                        {
                            // Takes the part after the last '/', or failing that the last '\\'.
                            // For example, "/files/audio/song.mp3" gives "song.mp3"; a path with
                            // neither separator is shown whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                fileName = toPath.substring(slash + 1);
                            } else {
                                fileName = toPath;
                            }
                        }

                        Notification progressBar = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) elapsed, false)
                                .build();
                        // Posting under NOTIFICATION_ID replaces the foreground notification in
                        // place rather than adding a second one.
                        notificationManager.notify(NOTIFICATION_ID, progressBar);
                    }
                }
            }
            else if ("com.example.playday.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.playday.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    /* If we aren't caching this file, we're done. */
                    if (usingCurrentFile || cache.containsItem(fromUri))
                    {
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (usingCurrentFile || isPending(fromUri))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.playday.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.playday.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    /* If we aren't caching this file, we're done. */
                    if (usingCurrentFile || cache.containsItem(fromUri))
                    {
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        final String message = intent.getStringExtra("com.example.playday.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0))
                        {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }

                        if (usingCurrentFile || isPending(fromUri))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The {@code AudioCacheSaverReceiver} class implements a {@link android.content.BroadcastReceiver}.
     * <p>
     * This class receives and handles notifications from the {@link AudioCacheSaver} service.
     *
     * @see BroadcastReceiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.playday.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                // Broadcasts for any file other than the pending save are ignored.
                if ((fileName != null) && fileName.equals(pendingSaveFile))
                {
                    // Stamping lastSaveTime with the save's start makes hasPendingChanges false
                    // until the next status change, one made during the save included.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.playday.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.playday.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    pendingSaveFile = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0))
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.example.playday.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                if ((fileName != null) && fileName.equals(pendingSaveFile))
                {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0))
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.example.playday.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                if ((fileName != null) && fileName.equals(pendingSaveFile))
                {
                    broadcastError();
                    pendingSaveFile = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0))
                    {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcasts a notification that the operation on the file with the specified file name was
     * cancelled.
     *
     * @param fileName The name of the file.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.playday.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playday.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The {@code AudioCacheLoaderReceiver} class implements a {@link android.content.BroadcastReceiver}.
     * <p>
     * This class receives and handles notifications from the {@link AudioCacheLoader} service.
     *
     * @see BroadcastReceiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean handled = false;
            String action = intent.getAction();

            /* If the cache file was loaded successfully, inform listeners. */
            if ("com.example.playday.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    /* Merge the loaded cache into the current one and delete its file. */
                    if (intent.getBooleanExtra("com.example.playday.extra.MERGE_AND_DELETE", false))
                    {
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName))
                        {
                            // Only a map registered under fileName is merged. If none is
                            // registered, nothing happens and no LOADED broadcast is sent.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null)
                            {
                                if (cache != null)
                                {
                                    cache.evictionCallback = cacheCallback;
                                    cache.listener = statusListener;

                                    // The current map is merged into the loaded one. The loaded
                                    // map then becomes current and is registered under the current
                                    // file name, and its own name is removed from the registry
                                    // below.
                                    if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }

                                    AudioCacheService.this.cache = cache;
                                    registerCache(currentFileName, AudioCacheService.this.cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the delete is not used.
                                File file = getFileStreamPath(fileName);
                                final String oldPath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }
                                    }).execute(oldPath);
                                }
                                // Flagged so that loadAndMerge never requests this file again,
                                // whether or not the delete succeeded.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0)) {
                                    if (caches != null) {
                                        caches.remove(fileName);
                                    }
                                }

                                handled = true;
                            }
                        }

                        if (handled)
                        {
                            // Marks the merged cache dirty, so the next flush saves it under the
                            // current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A load result for a file that is no longer current is dropped.
                        if (fileName.equals(currentFileName))
                        {
                            // getCache now returns the loaded map, so switchCache merges the
                            // interim map into it and makes it current.
                            switchCache(fileName, true);
                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.example.playday.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                // Only a result for the file currently loading is acted on.
                if ((fileName != null) && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.example.playday.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                // A missing merge source is flagged so it is not looked for again. No error is
                // broadcast for it.
                if (intent.getBooleanExtra("com.example.playday.extra.MERGE_AND_DELETE", false))
                {
                    /* Store a record so we don't attempt to load it again. */
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if ((fileName != null) && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.playday.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                // Errors from merge loads are not reported.
                if (!intent.getBooleanExtra("com.example.playday.extra.MERGE_AND_DELETE", false))
                {
                    if ((fileName != null) && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.playday.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.example.playday.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    final String path = intent.getStringExtra("com.example.playday.extra.PATH");
                    if (intent.getBooleanExtra("com.example.playday.extra.AUTOPLAY", false))
                    {
                        PendingIntent pending = intent.getParcelableExtra("com.example.playday.extra.AUTOPLAY_INTENT");
                        if (pending != null)
                        {
                            try
                            {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            { /* Ignore. */ }
                        }
                    }

                    // DOWNLOADED is broadcast in both cases; only an item that is still pending
                    // lowers activeDownloads.
                    if (isPending(key))
                    {
                        /* If this item was pending, finish processing it. */
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.playday.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.example.playday.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        flushCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.playday.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.example.playday.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        flushCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Broadcasts a notification that the cache file was loaded into memory.
     *
     * @param fileName The name of the file that was loaded.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.playday.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playday.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /* Overrides of Service members
     ******************************************************************************************************/

    /**
     * Returns a {@link ServiceBinder} instance which can be used to access the
     * {@code AudioCacheService} directly.
     *
     * @param intent The Intent attempting to bind to the service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is created for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        /* Initialize the data members. */
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. On those versions, the builder's
        // channel id must name a channel that has been created, or the notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance, plus no badge, lights, vibration or lock-screen content, keeps the
            // download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map made by the field initializer is normally kept. It is replaced only when it is
        // missing or is the shared emptyCache instance.
        if ((cache == null) || (cache == AudioCacheMap.emptyCache)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
        }

        // statusListener is attached here rather than in the cache field's initializer, because
        // statusListener is declared, and therefore initialized, after cache.
        cache.listener = statusListener;

        /* Setup and register the download file receiver. */
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.playday.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.playday.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.playday.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.playday.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.playday.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        /* Setup and register the cache saver receiver. */
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.playday.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.playday.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.playday.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save pending, so the first save of any file is accepted.
                pendingSaveFile = "";
            }
        }

        /* Setup and register the cache loader receiver. */
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.playday.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.playday.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.playday.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.playday.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load pending, so the first load of any file is accepted.
                loadingFileName = "";
            }
        }

        /* Setup and register the updater receiver. */
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.playday.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.playday.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.playday.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        /* Unregister the download receiver. */
        if (downloaderReceiver != null)
        {
            // Receivers are removed first, so no late broadcast reaches the cache after it is
            // detached below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        /* Unregister the cache saver receiver. */
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        /* Unregister the cache loader receiver. */
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Flushed while cache is still set, because startSaver needs the map. The map is
        // registered under its name for the saver before the reference is dropped.
        flushCache();

        /* Clean up the cache instance. */
        if (cache != null)
        {
            cache.listener = null;
            cache.evictionCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Called when system's RAM is running low.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Performs the action specified by the {@link Intent}.
     * <p>
     * This override implements the abstract {@link Service} method used onStartCommand().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent must carry an action; a null intent or action throws here. START has no work
        // of its own, since starting the service runs onCreate, which registers the receivers.
        final String action = intent.getAction();
        if (!action.equals("com.example.playday.AudioCache.action.START"))
        {
            if (action.equals("com.example.playday.AudioCache.action.SAVE_CACHE"))
            {
                /* Start the saver service. If the intent has a file name extra, use it; otherwise
                 * save the content of the the current cache instance. */
                String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                // An empty FILENAME falls back to the current file name. If both are empty,
                // startSaver ignores the request.
                if (((fileName == null) || (fileName.length() == 0)) &&
                        ((currentFileName != null) && (currentFileName.length() > 0))) {
                    fileName = currentFileName;
                }

                // With ONLY_IF_CHANGED set, the save is skipped while the cache is clean.
                if (!intent.getBooleanExtra("com.example.playday.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                    saveCache(fileName);
                }
            }
            else if (action.equals("com.example.playday.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.example.playday.extra.FILENAME");
                if (((fileName == null) || (fileName.length() == 0)) &&
                        ((currentFileName != null) && (currentFileName.length() > 0))) {
                    fileName = currentFileName;
                }

                // An empty name, with no current file to fall back on, is ignored by startLoader.
                startLoader(fileName);
            }
            else if (action.equals("com.example.playday.AudioCache.action.SET_ITEM")) { }
            else if (action.equals("com.example.playday.AudioCache.action.DOWNLOAD"))
            {
                boolean overwrite = intent.getBooleanExtra("com.example.playday.extra.OVERWRITE", false);
                boolean playIfDownload = intent.getBooleanExtra("com.example.playday.extra.AUTOPLAY", false);
                PendingIntent pendingPlayIntent = intent.getParcelableExtra("com.example.playday.extra.AUTOPLAY_INTENT");
                String fromUri = intent.getStringExtra("com.example.playday.extra.FROM_URI");

                downloadItem(fromUri, overwrite, playIfDownload, pendingPlayIntent);
            }
            else if (action.equals("com.example.playday.AudioCache.action.DELETE"))
            {
                String fromUri = intent.getStringExtra("com.example.playday.extra.FROM_URI");
                deleteCacheFile(fromUri);
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }
}
