/*
 * Treats external storage as usable only when it is mounted read-write; MEDIA_MOUNTED_READ_ONLY
 * and every other state count as unavailable.
 */
package com.valmeria.playday;

import android.os.Environment;

/**
 * The {@code StorageUtils} class tells about the external storage that holds the audio cache.
 */
final class StorageUtils
{
    /**
     * Returns whether the external storage is mounted, so that files can be written to it.
     *
     * @return true if files can be stored on the external storage.
     */
    static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
