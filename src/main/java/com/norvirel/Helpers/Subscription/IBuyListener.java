/*
 * Receives the subscription price and each purchase attempt's outcome.
 */
package com.norvirel.Helpers.Subscription;

public interface IBuyListener {
    void onPriceUpdate(String price);
    void onPurchaseSuccess();
    void onPurchaseFailed(BuyResponseStatus reason);
}
