/*
 * Stand-in for Google Mobile Ads' AdSize (the SDK is not served here): the two banner sizes the
 * app picks, in dp, which the placeholder AdView takes as its size.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	final int width;
	final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
