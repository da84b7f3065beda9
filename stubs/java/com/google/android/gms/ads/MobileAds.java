/*
 * Stand-in for Google Mobile Ads' MobileAds (the SDK is not served here): initialising and the
 * sound settings only log what they were given; nothing is fetched and no ad makes a sound.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
	private static final String TAG = "MobileAds";

	private MobileAds() {
	}

	public static void initialize(Context context, String applicationId) {
		Log.d(TAG, "stand-in initialized for " + applicationId);
	}

	public static void setAppVolume(float volume) {
		Log.d(TAG, "stand-in app volume " + volume);
	}

	public static void setAppMuted(boolean muted) {
		Log.d(TAG, "stand-in app muted " + muted);
	}
}
