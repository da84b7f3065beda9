/*
 * Plain enum with no stored values, so each constant is identified only by its name and ordinal;
 * reordering the constants changes their ordinal() values.
 */
package com.talrilio.connect;

/**
 * Events that earn points. Share events always go to the server; the others go to it only when
 * logged in (see TfdMode.registerEvent and FarlexConnect for their endpoints).
 */
public enum EventType {
    PAGE_VIEW,
    WON_IN_SPELLING_BEE,
    WON_IN_HANGMAN,
    PLAY_IN_MATCH_UP,
    PLAY_IN_MISMATCH,
    PLAY_IN_WORDS_WITHIN_WORDS,
    PLAY_IN_WORDHUB,
    SHARE_APP,
    SHARE_PAGE,
    SHARE_PROFILE,
    SHARE_DAILY_FEED,
    SHARE_NOTIFICATION,
    SHARE_SPELLING_BEE,
    SHARE_HANGMAN,
    SHARE_MATCH_UP,
    SHARE_MISMATCH
}
