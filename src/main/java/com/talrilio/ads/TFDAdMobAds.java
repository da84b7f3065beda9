/*
 * Builds a bottom banner ad with the Google Mobile Ads SDK and adds it to the activity's main
 * vertical layout. The constructor picks the ad size, starts a load and keeps the view hidden. The
 * load listener then sets adLoaded and calls show, so the banner appears only once an ad has
 * arrived. finish removes it from the screen and also releases the view.
 */
package com.talrilio.ads;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talrilio.activity.MainActivityFREE;
import com.talrilio.free.R;
import com.talrilio.utils.Config;
import com.talrilio.utils.Utils;

public class TFDAdMobAds implements TFDAd {
    private AdView adView;
    /**
     * Tracks whether show last made the view visible; finish uses it to decide whether to hide
     * first.
     */
    private boolean isVisible;
    /**
     * Set only by the load listener; show reads it so an unfilled view stays GONE.
     */
    private boolean adLoaded;

    public void show() {
        if (adView == null) return;
        adView.setVisibility(adLoaded?View.VISIBLE:View.GONE);
        isVisible = adLoaded;
    }

    public void finish() {
        if (isVisible) hide();
        adView.destroy();
        adView = null;
    }

    public void hide() {
        if (adView == null) return;
        adView.setVisibility(View.GONE);
        isVisible = false;
    }

    public TFDAdMobAds(final MainActivityFREE context) {

        this.adView = new AdView(context);

        try {
            final DisplayMetrics dpMetrics = context.getResources().getDisplayMetrics();
            // Takes the shorter screen side in dp, so rotation does not change the choice. For
            // example, 1080x1920 px at density 3.0 gives 360 dp and a banner, while 1600x2560 px
            // at density 2.0 gives 800 dp and a leaderboard.
            final int dpWidth = (int) Math.floor(Math.min(dpMetrics.heightPixels / dpMetrics.density , dpMetrics.widthPixels / dpMetrics.density ));
            boolean useLeaderboard = dpWidth > 733;

            if (useLeaderboard) {
                adView.setAdSize(AdSize.LEADERBOARD);
            }
            else {
                adView.setAdSize(AdSize.BANNER);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            adView.setAdSize(AdSize.BANNER);
        }

        adView.setAdUnitId(Config.MARKET.adMobBottomUnitId);

        AdRequest adRequest =  new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Hidden until the load listener reports an ad; a failed load leaves it hidden.
        adView.setVisibility(View.GONE);
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lllp.weight = 0;
        lllp.gravity = Gravity.CENTER;
        ((LinearLayout) context.findViewById(R.id.mainVerticalLayout)).addView(adView, lllp);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                Utils.logD("Google Ads loaded.");
                // Ignores a load that completes after finish has destroyed and cleared the view.
                if (adView == null) return;
                adLoaded = true;
                show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Utils.logW("Google Ads failed to load.");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

    }
}
