/*
 * Signatures only; buyAdFreeUpgrade returns nothing, so its outcome reaches callers some other
 * way.
 */
package com.talrilio.inAppPurchase;

/**
 * The store's ad-free upgrade purchase, as the free edition's main activity uses it.
 */
public interface IInAppPurchase {
    boolean isAvailable();

    void buyAdFreeUpgrade();

    void onDestroy();
}
