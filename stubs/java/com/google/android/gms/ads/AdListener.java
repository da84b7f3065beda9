/*
 * Stand-in for Google Mobile Ads' AdListener (the SDK is not served here): the callbacks that the
 * placeholder AdView and InterstitialAd make, each doing nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
