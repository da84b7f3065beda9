/*
 * Stand-in for Google Analytics' CampaignTrackingReceiver (the SDK is not served here): it sends
 * nothing anywhere; onReceive logs the install referrer it was handed and keeps it in
 * lastReferrer, so a test can see that the referrer arrived.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	public static volatile String lastReferrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Log.i("CampaignTracking", "stand-in received " + intent.getAction() + ", referrer = " + referrer);
		lastReferrer = referrer;
	}
}
