/*
 * An access-ordered LinkedHashMap holds CacheItems by URI key. Its removeEldestEntry hook evicts
 * past maxSize, deleting a downloaded item's file and telling the eviction listener. Setters
 * create an item on first use, and the status setter tells the status listener while the map is
 * locked. write and read turn the map into tab-separated UTF-8 lines and back, least recent first,
 * so a reloaded map evicts in the same order. mergeFrom copies another map's items in.
 */
package com.valmeria.playday;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@code AudioCacheMap} class keeps the items of an audio cache by URI, at most
 * {@code maxSize} of them; past that the least recently used item is evicted and its downloaded
 * file deleted.
 * <p>
 * The methods are synchronized, since the cache services read and write a map on their worker
 * threads.
 */
public class AudioCacheMap
{
    /**
     * Told when an item is evicted.
     */
    public interface EvictionListener
    {
        /**
         * isDeleted is the result of File.delete on itemPath; this is called inside the put that
         * overflowed the map, on that caller's thread.
         */
        void onEvicted(String item, String itemPath, boolean isDeleted);
    }

    /**
     * A map that holds nothing.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Told every status change.
     */
    StatusListener listener;

    /**
     * Told every eviction of a downloaded item.
     */
    EvictionListener evictionCallback;

    /**
     * The items by URI, least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * 16 and 0.75 are the usual LinkedHashMap capacity and load factor; true selects access order,
     * so get and put move an entry to the end and the eldest is the least recently used.
     */
    public AudioCacheMap(final int maxSize, EvictionListener evictionCallback)
    {
        this.evictionCallback = evictionCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Checked after every single put, so dropping one entry keeps the size at maxSize.
                // Example: maxSize 2 holding A then B; putting C gives size 3, so A is removed.
                if (size() <= maxSize) {
                    return false;
                }

                // Only a downloaded item has a file to delete and report.
                CacheItem item = eldest.getValue();
                if (item.downloaded)
                {
                    // The file is deleted before the listener hears of it; a failed delete is
                    // reported as false, and the entry is removed either way.
                    boolean deleted = new File(item.path).delete();
                    if (AudioCacheMap.this.evictionCallback != null) {
                        AudioCacheMap.this.evictionCallback.onEvicted(eldest.getKey(), item.path, deleted);
                    }
                }

                return true;
            }
        };
    }

    /**
     * Returns the item of the key, adding a new one if there is none.
     */
    private CacheItem item(String key)
    {
        // A get here counts as a use and moves an existing item to the end; a new item may push
        // out the eldest.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    public synchronized void setItemInt(String key, int value)
    {
        item(key).value = value;
    }

    public synchronized void setItemIntStatus(String key, int value, CacheItem.CacheStatus status)
    {
        item(key).value = value;
        // Goes through setItemStatus so the listener is told; the nested call reenters the lock
        // already held.
        setItemStatus(key, status);
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        item(key).status = status;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemFlag(String key, boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    public synchronized void setItemPath(String key, String path)
    {
        item(key).path = path;
    }

    public synchronized CacheItem.CacheStatus getItemStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * Returns the item of the key, or {@link CacheItem#empty()} for an unknown key.
     */
    public synchronized CacheItem getItem(String key)
    {
        // Reading a found item moves it to most recently used, so lookups protect it from
        // eviction; containsItem does not reorder.
        CacheItem item = items.get(key);
        return ((item != null) ? item : CacheItem.empty());
    }

    public synchronized String getItemPath(String key)
    {
        return getItem(key).path;
    }

    /**
     * Returns the key of the item stored at the path, or "" if there is none.
     */
    public synchronized String getItemKey(String path)
    {
        // A linear scan, least recent first; if two items share a path, the first wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }

        return "";
    }

    public synchronized boolean containsItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isStored(String key)
    {
        return getItem(key).downloaded;
    }

    /**
     * Returns the folder for audio on the external storage.
     *
     * @return The absolute path of the folder.
     */
    public String getDirectory()
    {
        // The folder lies in the shared music folder, not app storage, and is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Playday").getAbsolutePath();
    }

    /**
     * Returns a path in {@link #getDirectory()} for the file of the key, named after the hash of
     * the key and the last segment of its URI.
     */
    public String createItemPath(String key)
    {
        // Example: a key whose path ends in song.mp3 gives a file named with the hex of
        // key.hashCode(), an underscore and song.mp3; toHexString prints a negative hash unsigned,
        // with no minus sign. A URI with no path segment gets audio.
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + ((name != null) ? name : "audio")).getAbsolutePath();
    }

    /**
     * Takes in the items of another map; its items replace those of the same key.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        synchronized (other)
        {
            synchronized (this) {
                // Other is locked first, then this, so neither map changes during the copy; each
                // put goes through access order and may evict this map's eldest items.
                items.putAll(other.items);
            }
        }
    }

    /**
     * Writes the items, least recently used first, one a line: key, path, value, downloaded flag
     * and status, separated by tabs.
     *
     * @param stream The stream to write to; it is closed.
     */
    synchronized void write(OutputStream stream) throws IOException
    {
        try (Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8))
        {
            // Iterating the entries does not reorder an access-ordered map, so the lines come out
            // least recent first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // Example line: key, path, 3, true and DOWNLOADED, tab-separated; the status is
                // written by its enum name for valueOf to parse back.
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.value + "\t" + item.downloaded + "\t" + item.status + "\n");
            }
        }
    }

    /**
     * Reads a map written by {@link #write(OutputStream)}.
     *
     * @param stream The stream to read; it is closed.
     * @return The new map, of the default cache size and with no callbacks.
     * @throws IOException when the stream cannot be read or a line is malformed.
     */
    static AudioCacheMap read(InputStream stream) throws IOException
    {
        // Default size, so an overlong file evicts its earliest lines as they are inserted, like
        // any overflow.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
        {
            for (String line; (line = reader.readLine()) != null; )
            {
                // Limit -1 keeps trailing empty fields, so a line ending in a tab still splits
                // into five fields.
                String[] fields = line.split("\t", -1);
                // Inserting in file order rebuilds the access order; a repeated key updates the
                // one item and moves it to the end.
                CacheItem item = cache.item(fields[0]);
                item.path = fields[1];
                item.value = Integer.parseInt(fields[2]);
                // parseBoolean gives false for anything but true in any case, so this field never
                // throws.
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.status = CacheItem.CacheStatus.valueOf(fields[4]);
            }
        }
        catch (RuntimeException e)
        {
            // An index error on a short line, a NumberFormatException for the value and an
            // IllegalArgumentException for the status all become one IOException, which the loader
            // reports as ERROR.
            throw new IOException("Malformed cache file", e);
        }

        return cache;
    }
}
