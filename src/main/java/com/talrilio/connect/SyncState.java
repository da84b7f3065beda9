/*
 * Plain enum with no stored values, so only the names and order identify the states.
 */
package com.talrilio.connect;

/**
 * Sync state of a bookmark, bookmark folder or flashcard: NEW (changed locally, to be sent),
 * SYNCED (as on the server) or DELETED (removed locally, kept until the server is told).
 */
public enum SyncState {
    NEW,
    SYNCED,
    DELETED
}
