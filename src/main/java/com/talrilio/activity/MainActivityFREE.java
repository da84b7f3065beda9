/*
 * Free edition of the main activity, adding advertising and upgrade offers. The bottom banner is
 * recalculated by refreshAds on start, page change, display-mode change, closing find-on-page and
 * login or logout. An interstitial is shown at most once per 24 hours, after a set number of page
 * views. Pages get an upgrade-to-pro link whose custom-scheme URL is caught here and turned into a
 * browser or hidden-WebView redirect. Purchasing, revoking or entering a code for the ad-free
 * upgrade updates settings, switches the banner, resets the user agent and reloads the page.
 */
package com.talrilio.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.talrilio.Coupons;
import com.talrilio.Settings;
import com.talrilio.ads.TFDAdMobAds;
import com.talrilio.free.R;
import com.talrilio.inAppPurchase.IInAppPurchase;
import com.talrilio.utils.Config;
import com.talrilio.utils.MarketType;
import com.talrilio.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class MainActivityFREE extends MainActivityBase {

	TFDAdMobAds adMobAds = null;
	InterstitialAd mInterstitialAd;
	IInAppPurchase inAppPurchase = null;

	/**
	 * Creates the banner only once; repeated calls keep the existing instance.
	 */
	protected void showAds() {
		if (adMobAds == null)
			adMobAds = new TFDAdMobAds(this);
	}

	/**
	 * Finishing and nulling lets a later showAds create a fresh banner.
	 */
	protected void hideAds() {
		if (adMobAds != null) {
			adMobAds.finish();
			adMobAds = null;
		}
	}

	/**
	 * All three must hold: settings allow ads, the page is the homepage or content pages may show
	 * the banner, and display mode is 0.
	 */
	protected boolean isAdsVisible() {
		return settings.isAdsVisible() && (isHomepage() || settings.needShowBottomBannerOnContentPages()) && currDispMode == 0;
	}

	@Override
	public void refreshAds() {
		if (isAdsVisible()) showAds(); else hideAds();
	}

	@Override
	protected void openFindOnPage() {
		super.openFindOnPage();
		hideAds();
	}

	@Override
	protected void findClose() {
		super.findClose();
		refreshAds();
	}

	/**
	 * Three routes by market: markets flagged for the download page open it, an empty market name
	 * opens the Google Play tracking link in the browser, and any other market loads its tracking
	 * link in an off-screen WebView.
	 */
	protected void onUpgradeToProActivated(String code) {
		if ((Config.MARKET.flags & MarketType.UPGRADE_TO_PRO_DIRECTS_TO_DOWNLOAD_PAGE) != 0) {
			Utils.openInBrowser("http://www.lexicon.example/download.htm#mobile", getApplicationContext());
		} else if (Config.MARKET.name.equals("")) {
			Utils.openInBrowser("http://up.lexicon.example/trc.ashx?target=android-web-googleplay-pro&sender=acme-android-free&info="
					+ code, getApplicationContext());
		} else {
			String url = "http://up.lexicon.example/trc.ashx?target=android-dev-"+ Config.MARKET.name +"-pro&sender=acme-android-free&info=" + code;

			final WebView tempWebView = new WebView(this);
			tempWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url == null)
						return false;
					
					// Redirects to non-web schemes are handed to an external app, while http and
					// https redirects keep loading inside the hidden WebView.
					if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
						Utils.openInBrowser(url, getBaseContext().getApplicationContext());
						return true;
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
				}
			});
			tempWebView.loadUrl(url);
		}
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("tfd://upgradetopro?")) {
			String code = url.substring(url.indexOf('?') + 1);
			onUpgradeToProActivated(code);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	protected void onPageFinished(WebView view, String url) {
		// Deferred with setTimeout 0, the script fills an existing top_promo element with a link
		// whose code is "off-upg" or "on-upg" depending on offline mode, which
		// shouldOverrideUrlLoading then intercepts.
		if (settings.isAdsVisible())
			view.evaluateJavascript("setTimeout(function(){" +
					"var promo=document.getElementById('top_promo');" +
					" if(promo)promo.innerHTML = \"<a href='tfd://upgradetopro?"+ (settings.isOfflineMode() ? "off" : "on") +"-upg' style='font-size: smaller'>" + getString(R.string.upgrade_to_pro) + "</a>&nbsp;\";" +
					"}, 0);", null);
		super.onPageFinished(view, url);
	}

	private int mPagesViewsBeforeAd = 0;

	/**
	 * The view counter only advances once 24 hours have passed since the last interstitial opened.
	 * Outside NO_MARKET it needs 2 views and a rate-us status other than remind; on NO_MARKET it
	 * needs 3. Example: 25 hours later, the first call counts 1 and returns false; the second
	 * counts 2 and shows the ad if loaded, or starts a load and returns false, so later calls
	 * retry.
	 */
	@Override
	protected boolean showFullScreenAd() {
		if (!settings.isAdsVisible())
			return false;

		Date now = Calendar.getInstance().getTime();
		long hoursDiff = Utils.hoursDifference(now, settings.fullScreenAdShownAt);

		if (hoursDiff < 24)
			return false;
			
		mPagesViewsBeforeAd++;

		boolean rateUsStatus = Config.MARKET == MarketType.NO_MARKET ||
				settings.getRateUsStatus() != Settings.RATE_STATUS_REMIND;

		int needToViewPagesBeforeAd = Config.MARKET == MarketType.NO_MARKET ? 3 : 2;

		if ((Config.MARKET == MarketType.NO_MARKET || rateUsStatus) &&
				mPagesViewsBeforeAd >= needToViewPagesBeforeAd && mInterstitialAd != null) {

			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
				return true;
			} else {
				this.requestNewInterstitial();
				return false;
			}
		}
		return false;
	}

	/**
	 * Does nothing while ads are hidden; the SDK is started muted, and without a unit id
	 * mInterstitialAd stays null, so showFullScreenAd never shows anything.
	 */
	protected void createFullScreenAd() {
		if (!settings.isAdsVisible())
			return;

		MobileAds.initialize(this, Config.MARKET.adMobFullScreenUnitId);
		MobileAds.setAppVolume(0.0f);
		MobileAds.setAppMuted(true);

		String adId = Config.MARKET.adMobFullScreenUnitId;
		if (adId == null || adId.isEmpty())
			return;

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(adId);
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Preloads the next interstitial as soon as one is dismissed.
				requestNewInterstitial();
			}

			@Override
			public void onAdOpened() {
				// Resets the view count and stores the time that the 24-hour check in
				// showFullScreenAd compares against.
				mPagesViewsBeforeAd = 0;
				Date now = Calendar.getInstance().getTime();
				settings.setFullScreenAdShownAt(now);
			}
		});
		requestNewInterstitial();
	}

	@SuppressLint("MissingPermission")
	private void requestNewInterstitial() {
		if (mInterstitialAd == null)
			return;
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 11, result 2 opens login and result 1 starts the ad-free purchase;
		// other results are ignored.
		if (requestCode == 11) {
			if (resultCode == 2) {
				showLoginActivity();
			} else if (resultCode == 1) {
				buyAdFreeUpgrade();
			}
		}
	}

	/**
	 * Shared by purchase and code entry: removes the banner, then changes the user agent and
	 * reloads so the page reflects the new state.
	 */
	private void onAdsRemoved() {
		hideAds();
		setUserAgent();
		reloadPage(false);
	}

	public void onAdFreeUpgradePurchased() {
		Utils.logI("##### Ad Free Upgrade purchased.");

		settings.setAdFreeUpgradePurchased();
		onAdsRemoved();
	}

	public void onAdFreeUpgradeRevoked() {
		Utils.logI("##### Ad Free Upgrade revoked.");

		settings.setAdFreeUpgradeRevoked();
		// Shows the banner directly rather than through refreshAds, so the homepage and
		// display-mode conditions are not checked here.
		showAds();
		setUserAgent();
		reloadPage(false);
	}

	public void onAdFreeCodeEntered() {
		Utils.logI("##### Ad Free Code entered.");

		settings.setAdFreeCodeEntered();
		onAdsRemoved();
	}

	@Override
	protected void updateAfterLoginOrLogout() {
		refreshAds();
		setUserAgent();
		super.updateAfterLoginOrLogout();
	}

	/**
	 * Requires ads to still be visible, so users who already removed them never see the offer.
	 */
	private boolean isAdFreeUpgradeAvailable() {
		return settings.isAdsVisible() && inAppPurchase != null && inAppPurchase.isAvailable();
	}

	private void buyAdFreeUpgrade() {
		if (isAdFreeUpgradeAvailable()) {
			inAppPurchase.buyAdFreeUpgrade();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is prepared, so the item tracks purchase state.
		MenuItem item = menu.findItem(R.id.m_ad_free_upgrade);
		item.setVisible(isAdFreeUpgradeAvailable());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.m_ad_free_upgrade) {
			buyAdFreeUpgrade();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void redeemCode() {
		new Coupons(this).showDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base activity is set up first, then the purchase helper, then the interstitial,
		// which reads settings prepared by the base.
		super.onCreate(savedInstanceState);
		createInAppPurchase();
		createFullScreenAd();
	}

	@Override
	protected void setDisplayMode(int mode) {
		super.setDisplayMode(mode);
		refreshAds();
	}

	@Override
	protected void onPageChanged() {
		super.onPageChanged();
		refreshAds();
	}

	/**
	 * Empty in this class; while inAppPurchase stays null, isAdFreeUpgradeAvailable is false, so
	 * the menu item is hidden and buying does nothing.
	 */
	protected void createInAppPurchase() {
	}

	private void destroyInAppPurchase() {
		if (inAppPurchase != null) {
			inAppPurchase.onDestroy();
			inAppPurchase = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshAds();
	}

	@Override
	protected void onDestroy() {
		// Tears down the banner and releases the purchase helper after the base activity has been
		// destroyed.
		super.onDestroy();
		hideAds();
		destroyInAppPurchase(); 
	}

}
