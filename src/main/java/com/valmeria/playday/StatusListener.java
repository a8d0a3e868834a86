package com.valmeria.playday;

/**
 * The {@code StatusListener} interface is told every change of an item's status in an
 * {@link AudioCacheMap}.
 */
public interface StatusListener
{
    /**
     * Called when the status of an item changes.
     *
     * @param key    The key (URI) of the item.
     * @param status The new status of the item.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
