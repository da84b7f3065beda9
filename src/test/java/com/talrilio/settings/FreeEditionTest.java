/*
 * Tests of the free build's ads and codes, on top of `SettingsTestBase`'s start, search, settings
 * and dialog helpers. They count the visible banners on the main screen as pages change. The
 * interstitial is gated on the rate-us answer and the time of the last one, which the tests steer
 * through `Settings.fullScreenAdShownAt`. The redeem code is checked locally, then against
 * `CouponHost`, and the tests follow the ad-free purchase and its revoke.
 */
package com.talrilio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.talrilio.Settings;
import com.talrilio.activity.SettingsActivity;
import com.talrilio.free.R;
import com.talrilio.stubs.CouponHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/** The banner, the interstitial's rules, the redeem code and the ad-free states. */
public class FreeEditionTest extends SettingsTestBase {

	/** Banners shown at the bottom of the main screen. */
	int banners() {
		// Counts only visible AdView children of the main layout, so a hidden banner counts as
		// none.
		LinearLayout l = main().findViewById(R.id.mainVerticalLayout);
		int n = 0;
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i) instanceof AdView && l.getChildAt(i).getVisibility() == View.VISIBLE)
				n++;
		return n;
	}

	@Test
	public void bannerOnHomepageOnly() {
		start();
		assertEquals(1, banners());
		search("cat");
		assertEquals(0, banners());
		main().homepageLoadingStarted = false;
		main().gotoHome();
		waitFor(() -> main().homepageLoadingStarted);
		pageFinished(main().webView);
		assertEquals(1, banners());
		tapMenu(R.id.menu_findOnPage);
		assertEquals(0, banners());
		main().findViewById(R.id.findClose).performClick();
		idle();
		assertEquals(1, banners());
	}

	@Test
	public void interstitialOnlyWhenRulesAllow() {
		start();
		Settings settings = Settings.getInstance(main());
		// not before the user has answered rate us
		search("cat");
		search("dog");
		// Time zero means no interstitial was shown.
		assertEquals(0, settings.fullScreenAdShownAt.getTime());
		tapMenu(R.id.menu_rateUs);
		search("fish");
		long shown = settings.fullScreenAdShownAt.getTime();
		// Set within the last minute, i.e. by this search after rate us was answered.
		assertTrue(System.currentTimeMillis() - shown < 60000);
		// at most one a day, then after two page views
		Date dayAgo = new Date(System.currentTimeMillis() - 23 * 3600000L);
		settings.setFullScreenAdShownAt(dayAgo);
		search("bird");
		search("tree");
		// 23 hours is under a day, so neither view shows one and the date stays as set.
		assertEquals(dayAgo, settings.fullScreenAdShownAt);
		Date longAgo = new Date(System.currentTimeMillis() - 25 * 3600000L);
		settings.setFullScreenAdShownAt(longAgo);
		search("sun");
		// 25 hours ago is past the day, yet one view is not enough; the second view below shows
		// it.
		assertEquals(longAgo, settings.fullScreenAdShownAt);
		search("moon");
		assertTrue(settings.fullScreenAdShownAt.after(dayAgo));
	}

	/**
	 * Opens the redeem dialog from settings, types the code and confirms it.
	 */
	void redeem(String code) {
		SettingsActivity s = openSettings();
		pref(s, "redeemCode").performClick();
		deliver(s);
		((EditText) shadowOf(dialog()).getView()).setText(code);
		ok();
	}

	@Test
	public void redeemCodeWrongFormFailsWellFormedRefused() {
		// Cleared first because the host's list is static and outlives earlier tests.
		CouponHost.checkedCodes.clear();
		start();
		// Five characters fail the local form check, so the host is never asked.
		redeem("abc12");
		assertEquals(main().getString(R.string.wrongCode), ShadowToast.getTextOfLatestToast());
		assertTrue(CouponHost.checkedCodes.isEmpty());
		ShadowToast.reset();
		// The surrounding spaces are trimmed; the ten-letter code reaches the host, which refuses
		// it.
		redeem(" abcdeFGHIJ ");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main().getString(R.string.wrongCode), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("abcdeFGHIJ"), CouponHost.checkedCodes);
		// A refused code leaves the ads on.
		assertTrue(Settings.getInstance(main()).isAdsVisible());
		assertEquals(1, banners());
	}

	@Test
	public void upgradeLinkAndAdFreeStates() {
		start();
		// no in-app purchase in this build: its menu item stays hidden
		assertFalse(menu().findItem(R.id.m_ad_free_upgrade).isVisible());
		// The page still offers the upgrade link through evaluated JavaScript.
		assertTrue(shadowOf(main().webView).getLastEvaluatedJavascript().contains("href='tfd://upgradetopro?on-upg'"));
		String url = shadowOf(main().webView).getLastLoadedUrl();
		assertTrue(shadowOf(main().webView).getWebViewClient().shouldOverrideUrlLoading(main().webView, "tfd://upgradetopro?on-upg"));
		// The tap is claimed, yet nothing new is loaded.
		assertEquals(url, shadowOf(main().webView).getLastLoadedUrl());

		main().onAdFreeUpgradePurchased();
		idle();
		assertEquals(0, banners());
		// Once ad-free, the redeem entry is hidden in settings.
		assertFalse(pref(openSettings(), "redeemCode").isVisible());
		main().onAdFreeUpgradeRevoked();
		idle();
		assertEquals(1, banners());
	}
}
