/*
 * Describes each app store the build can target: a device-name string resource, feature flags, ad
 * unit IDs, and a free and a pro AppType holding store links and an analytics key. getApp picks
 * the free or pro AppType via Utils.isFree. Each open and availability method goes through getApp,
 * stopping or reporting false when that AppType or the URL it needs is null. Store URL templates
 * carry a %s that is replaced with the running package name. The profiles are fixed static
 * constants, and Config chooses one.
 */
package com.talrilio.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrilio.R;

public class MarketType
{
    /**
     * String resource ID naming the device family; NO_MARKET uses 0, which names no resource.
     */
    public int deviceNameId;
    private static final int DISABLE_COPY = 2;
    private static final int AD_FREE_UPGRADE = 4;

    /**
     * Store links and the analytics key for one edition; a null URL field turns off the feature
     * that depends on it.
     */
    public static class AppType
    {
        private String marketMobileUrl;
        private String marketDesktopUrl;
        String marketPublisherMobileUrl;
        String marketPublisherDesktopUrl;
        String wordHubMobileUrl;

        public String flurryApiKey;

        String getMarketMobileUrl(Context context)
        {
            // A null template means this store has no such link, which the availability checks
            // report as false.
            if (marketMobileUrl == null) return null;
            // Substitutes the running app's package name for every %s in the template.
            return marketMobileUrl.replace("%s", context.getPackageName());
        }

        String getWordHubUrl()
        {
            // Returned without %s substitution, since in the constants it names one fixed app
            // rather than this one.
            return wordHubMobileUrl;
        }

        public String getMarketDesktopUrl(Context context)
        {
            if (marketDesktopUrl == null) return null;
            return marketDesktopUrl.replace("%s", context.getPackageName());
        }

        AppType(String marketMobileUrl, String marketDesktopUrl, String flurryApiKey,
                String marketPublisherMobileUrl, String marketPublisherDesktopUrl, String wordHubMobileUrl)
        {
            super();
            this.marketMobileUrl = marketMobileUrl;
            this.marketDesktopUrl = marketDesktopUrl;
            this.flurryApiKey = flurryApiKey;

            this.marketPublisherMobileUrl = marketPublisherMobileUrl;
            this.marketPublisherDesktopUrl = marketPublisherDesktopUrl;
            this.wordHubMobileUrl = wordHubMobileUrl;
        }
    }

    public String name;
    /**
     * Bitmask of the flag constants, which are distinct powers of two (1, 2, 4, 8, 0x10); AMAZON's
     * value is 0x10 | 4 = 0x14.
     */
    public int flags;

    private AppType proApp;
    private AppType freeApp;

    public AppType getApp()
    {
        // Free builds get freeApp and all others get proApp. proApp is null for NO_MARKET, so
        // callers must handle a null result.
        return Utils.isFree() ? freeApp : proApp;
    }

    /**
     * Ad unit IDs; GOOGLE_PLAY_NOADS leaves them empty and sets BLOCK_ADS instead.
     */
    public String adMobBottomUnitId;
    public String adMobFullScreenUnitId;

    public static final int BLOCK_ADS = 1;
    public static final int DISABLE_AVATAR_UPDATE = 0x10;
    public static final int UPGRADE_TO_PRO_DIRECTS_TO_DOWNLOAD_PAGE = 8;

    private MarketType(String name, int deviceNameId, int flags,
                      AppType freeApp, AppType proApp,
                      String adMobBottomUnitId, String adMobFullScreenUnitId)
    {
        super();
        this.name = name;
        this.deviceNameId = deviceNameId;
        this.flags = flags;
        this.freeApp = freeApp;
        this.proApp = proApp;
        this.adMobBottomUnitId = adMobBottomUnitId;
        this.adMobFullScreenUnitId = adMobFullScreenUnitId;
    }

    public void openMarket(Activity activity)
    {
        if (getApp() == null) return;
        String url = getApp().getMarketMobileUrl(activity);
        if (url == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Without the store app, the store's web page is opened instead.
        try
        {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf)
        {
            // The fallback uses the desktop URL of the same AppType. Every constant sets the
            // mobile and desktop URLs together, so a non-null mobile URL implies a desktop one.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getApp().getMarketDesktopUrl(activity))));
            Utils.logW("Can't open market link");
        }
    }

    public void openWordHubUrl(Activity activity)
    {
        if (getApp() == null) return;
        String url = getApp().getWordHubUrl();
        if (url == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // There is no web fallback here; if nothing handles the link, only a warning is logged.
        try
        {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf)
        {
            Utils.logW("Can't open word hub market link");
        }
    }

    public void showRecommendedAppsInStore(Activity activity)
    {
        if (getApp() == null) return;
        // Both publisher URLs are checked up front because the catch branch below needs the
        // desktop one.
        if (!isRecommendedAppsFeatureAvailable()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                getApp().marketPublisherMobileUrl));
        try
        {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getApp().marketPublisherDesktopUrl)));
            Utils.logW("Can't open recommended apps market link");
        }
    }

    public boolean isShareAppFeatureAvailable(Context context)
    {
        // Sharing depends on the desktop (web) link, while rating depends on the mobile link.
        return getApp() != null && getApp().getMarketDesktopUrl(context) != null;
    }

    public boolean isRateUsFeatureAvailable(Context context)
    {
        return getApp() != null && getApp().getMarketMobileUrl(context) != null;
    }

    public boolean isRecommendedAppsFeatureAvailable()
    {
        return getApp() != null
                && getApp().marketPublisherMobileUrl != null
                && getApp().marketPublisherDesktopUrl != null;
    }

    /**
     * Uses the same links as GOOGLE_PLAY, with BLOCK_ADS set and empty ad unit IDs; its free and
     * pro editions differ only in the analytics key.
     */
    static final MarketType GOOGLE_PLAY_NOADS =
            new MarketType("GooglePlay", R.string.device_android,
                    BLOCK_ADS,
                    new AppType("market://details?id=%s", "https://play.google.com/store/apps/details?id=%s",
                            "YOUR_FLURRY_API_KEY_GP_NOADS_FREE", "market://search?q=pub:Example+Publisher", "https://play.google.com/store/search?q=pub:Example+Publisher"
                            , "market://details?id=com.example.wordhub"),
                    new AppType("market://details?id=%s", "https://play.google.com/store/apps/details?id=%s",
                            "YOUR_FLURRY_API_KEY_GP_PRO", "market://search?q=pub:Example+Publisher", "https://play.google.com/store/search?q=pub:Example+Publisher",
                            "market://details?id=com.example.wordhub"),
                    "", "");

    /**
     * The profile selected by Config.MARKET; its flags are 0, so no feature flag is set.
     */
    static final MarketType GOOGLE_PLAY =
            new MarketType("GooglePlay", R.string.device_android,
                    0,
                    new AppType("market://details?id=%s", "https://play.google.com/store/apps/details?id=%s",
                            "YOUR_FLURRY_API_KEY_GP_FREE", "market://search?q=pub:Example+Publisher", "https://play.google.com/store/search?q=pub:Example+Publisher"
                            , "market://details?id=com.example.wordhub"),
                    new AppType("market://details?id=%s", "https://play.google.com/store/apps/details?id=%s",
                            "YOUR_FLURRY_API_KEY_GP_PRO", "market://search?q=pub:Example+Publisher", "https://play.google.com/store/search?q=pub:Example+Publisher",
                            "market://details?id=com.example.wordhub"),
                    "YOUR_ADMOB_BOTTOM_UNIT_ID_GP", "YOUR_ADMOB_FULLSCREEN_UNIT_ID_GP");

    /**
     * Has no publisher search links, so isRecommendedAppsFeatureAvailable is false and
     * showRecommendedAppsInStore returns early.
     */
    public static final MarketType AMAZON =
            new MarketType("Amazon", R.string.device_kindle,
                    DISABLE_AVATAR_UPDATE | AD_FREE_UPGRADE,
                    new AppType("amzn://apps/android?p=%s", "http://www.amazon.com/gp/mas/dl/android?p=%s",
                            "YOUR_FLURRY_API_KEY_AMAZON_FREE", null, null, "amzn://apps/android?p=com.example.wordhub"),
                    new AppType("amzn://apps/android?p=%s", "http://www.amazon.com/gp/mas/dl/android?p=%s",
                            "YOUR_FLURRY_API_KEY_AMAZON_PRO", null, null, "amzn://apps/android?p=com.example.wordhub"),
                    "YOUR_ADMOB_BOTTOM_UNIT_ID_AMAZON", "YOUR_ADMOB_FULLSCREEN_UNIT_ID_AMAZON");

    /**
     * Only the free analytics key and the ad unit IDs are set. Pro builds get a null AppType, and
     * free builds find every link null.
     */
    public static final MarketType NO_MARKET =
            new MarketType("", 0, 0,
                    new AppType(null, null, "YOUR_FLURRY_API_KEY_GP_FREE", null, null, null), null,
                    "YOUR_ADMOB_BOTTOM_UNIT_ID_GP", "YOUR_ADMOB_FULLSCREEN_UNIT_ID_GP");
}
