/*
 * Compile-time settings for the app: the debug switch, the store profile in use and the data
 * download address.
 */
package com.talrilio.utils;

public class Config
{
    public static final boolean DEBUG_MODE = true;

    public static final MarketType MARKET = MarketType.GOOGLE_PLAY;
    public static final String DOWNLOAD_ROOT_URL = "http://app.dictdata.example/GetDictData.ashx";
}
