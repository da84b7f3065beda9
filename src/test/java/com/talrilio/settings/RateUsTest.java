/*
 * Tests of the rate-us flow, the feedback mail and the install referrer, driven through the menu
 * and `SettingsTestBase`'s search helper. `views` counts article views so the reminder dialog's
 * thresholds can be reached exactly. The store link falls back to a web address when no store app
 * can open it, which the test arranges through the package manager shadow.
 */
package com.talrilio.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.talrilio.Settings;
import com.talrilio.free.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rate us, send feedback and the install referrer. */
public class RateUsTest extends SettingsTestBase {
	private static final String STORE = "market://details?id=com.talrilio.free";

	/** Looks up words n times, each an article view. */
	void views(int n) {
		// Distinct words, so each search is a new article view.
		for (int i = 0; i < n; i++)
			search("word" + i);
	}

	@Test
	public void rateUsOpensStoreAndEndsReminder() {
		start();
		tapMenu(R.id.menu_rateUs);
		assertEquals(STORE, started(main()).getDataString());
		// Rating from the menu ends the reminder at once, so five views later no dialog appears.
		assertEquals(Settings.RATE_STATUS_RATED, Settings.getInstance(main()).getRateUsStatus());
		views(5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a device with a browser but no store app: the store's web page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(main().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(main().getPackageManager()).addIntentFilterForActivity(browser, web);
		tapMenu(R.id.menu_rateUs);
		assertEquals("https://play.google.com/store/apps/details?id=com.talrilio.free", started(main()).getDataString());
	}

	@Test
	public void reminderAtFiveViewsAndAgainLater() {
		start();
		views(4);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		views(1);
		assertEquals(main().getString(R.string.rate_us), shadowOf(dialog()).getTitle().toString());
		// The neutral button postpones the reminder instead of ending it.
		press(DialogInterface.BUTTON_NEUTRAL);
		ShadowAlertDialog.reset();
		// After the postpone, 24 views pass without a dialog; the 25th, the thirtieth in all,
		// shows it again.
		views(24);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		views(1);
		// The positive button opens the store and marks the app rated.
		ok();
		assertEquals(STORE, started(main()).getDataString());
		assertEquals(Settings.RATE_STATUS_RATED, Settings.getInstance(main()).getRateUsStatus());
	}

	@Test
	public void sendFeedbackOpensEmail() {
		start();
		tapMenu(R.id.m_send_feedback);
		Intent mail = started(main());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { main().getString(R.string.feedback_address) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(main().getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void installReferrerReachesAnalytics() {
		// The receiver's static field is reset so the assertion sees only this broadcast.
		CampaignTrackingReceiver.lastReferrer = null;
		// as the store sends it after installing, to the app's declared receiver
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("referrer", "utm_source=test&utm_medium=seven");
		// The intent names the app's package, so it reaches only the receivers the app declares.
		RuntimeEnvironment.getApplication().sendBroadcast(referrer);
		idle();
		assertEquals("utm_source=test&utm_medium=seven", CampaignTrackingReceiver.lastReferrer);
	}
}
