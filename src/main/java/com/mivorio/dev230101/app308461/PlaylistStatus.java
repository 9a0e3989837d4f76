/*
 * Names each stage of loading, expanding and saving a playlist, including its failed and cancelled
 * outcomes.
 */
package com.mivorio.dev230101.app308461;

/**
 * The step a playlist manager has reached, stored by name in shared preferences.
 */
public enum PlaylistStatus
{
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
