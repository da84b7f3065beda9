/*
 * Stand-in for Google Mobile Ads' AdView (the SDK is not served here): a plain placeholder banner,
 * the word "Ad" on an amber box of the AdSize given. loadAd fetches nothing: like the SDK it
 * reports on the main thread afterwards, onAdLoaded when a size and unit id are set, otherwise
 * onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST). destroy() drops a pending report.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private static final int ERROR_CODE_INVALID_REQUEST = 1;

	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(0xFFFFC107);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		float density = getResources().getDisplayMetrics().density;
		setWidth((int) (adSize.width * density));
		setHeight((int) (adSize.height * density));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Without a size or unit id, this stub still returns normally and reports onAdFailedToLoad
	 * later. The SDK's AdView instead throws IllegalStateException from loadAd.
	 */
	public void loadAd(AdRequest adRequest) {
		final boolean valid = adSize != null && adUnitId != null && !adUnitId.isEmpty();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (destroyed || adListener == null)
					return;
				if (valid)
					adListener.onAdLoaded();
				else
					adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
			}
		});
	}

	public void destroy() {
		destroyed = true;
	}
}
