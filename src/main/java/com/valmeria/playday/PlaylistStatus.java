/*
 * Names the states of loading, expanding and saving a playlist; only loading and expanding have a
 * cancelled state.
 */
package com.valmeria.playday;

/**
 * Where a playlist manager is with its last load, expand or save. The managers keep the name of
 * the constant in their preferences, so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
