/*
 * Stand-in for Google Mobile Ads' InterstitialAd (the SDK is not served here): nothing is fetched
 * or drawn. loadAd makes it loaded (when a unit id is set) and reports onAdLoaded on the main
 * thread; show() uses the loaded ad up: it calls onAdOpened, counts the showing (timesShown(), for
 * tests) and, as there is no screen to dismiss, reports onAdClosed on the main thread afterwards.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;
	private int timesShown;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		// Without a unit id, this stub returns silently. The SDK's InterstitialAd throws
		// IllegalStateException when loadAd comes before an ad unit id is set.
		if (adUnitId == null || adUnitId.isEmpty())
			return;
		loaded = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		if (adListener != null)
			adListener.onAdOpened();
		timesShown++;
		Log.d("InterstitialAd", "stand-in interstitial shown (" + timesShown + ")");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null)
					adListener.onAdClosed();
			}
		});
	}

	/** How many times show() has shown a loaded ad (stand-in only, for tests). */
	public int timesShown() {
		return timesShown;
	}
}
