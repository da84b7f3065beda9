/*
 * Switches debug logging on or off from Config.DEBUG_MODE once per process; the synchronized flag
 * check makes any later or concurrent init call return without effect.
 */
package com.talrilio.utils;

/**
 * Development settings, applied once per process by each entry point (activity, boot receiver,
 * notification service) before it does its work.
 */
public class UtilsDev {

    private static boolean initialized = false;

    /**
     * Turns on debug log messages when Config.DEBUG_MODE is set. Later calls do nothing.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        Utils.setDebugLog(Config.DEBUG_MODE);
        Utils.logD("Debug mode: " + Config.DEBUG_MODE);
    }
}
