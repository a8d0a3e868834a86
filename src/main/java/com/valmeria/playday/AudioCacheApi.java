/*
 * Declares what a client bound to AudioCacheService may ask of the audio cache: change an item's
 * value, status or downloaded flag, choose, load and merge cache files, start, cancel and delete
 * downloads by URI, and look items up by URI or by stored file.
 */
package com.valmeria.playday;

/**
 * The {@code AudioCacheApi} interface gives the operations of the audio cache to a client bound
 * to {@link AudioCacheService}.
 */
public interface AudioCacheApi
{
    void setItemInt(String item, int value);

    void setItemIntStatus(String item, int value, CacheItem.CacheStatus status);

    void setItemStatus(String item, CacheItem.CacheStatus status);

    void setItemFlag(String item, boolean value);

    String getCacheDirectory();

    void loadAndMerge(String fileName);

    void setCurrentFile(String fileName);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCacheFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    boolean isStored(String fromUri);

    String getItemLocation(String key);

    String getItemKey(String fileName);
}
