/*
 * Holds one cache entry's mutable state in public fields that callers read and set directly, as
 * the tests do with value and status; a new item has an empty path, value 0, no download and
 * status READY.
 */
package com.valmeria.playday;

/**
 * The {@code CacheItem} class holds what the audio cache keeps for one URI.
 */
public class CacheItem
{
    /**
     * The states of a cache item.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The local path of the item's file.
     */
    public String path = "";

    /**
     * An integer stored along with the item.
     */
    public int value;

    /**
     * Whether the item's file has been downloaded.
     */
    public boolean downloaded;

    /**
     * The current status of the item.
     */
    public CacheStatus status = CacheStatus.READY;

    /**
     * Returns a new item with no path, value or download.
     *
     * @return The empty item.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
