/*
 * Lists the states of a playlist manager: loading ends fresh, stale, not found, failed or
 * cancelled; expanding ends expanded, failed or cancelled; saving ends saved or failed.
 */
package com.mivorio.dev27966.app197686;

/**
 * Status of a playlist manager. The names are stored in preferences and broadcasts and read back
 * with valueOf, so a constant must not be renamed.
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
