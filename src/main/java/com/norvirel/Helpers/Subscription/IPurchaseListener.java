/*
 * Receives the subscription expiry, or why purchases were unreadable.
 */
package com.norvirel.Helpers.Subscription;

import java.util.Date;

public interface IPurchaseListener {
    void onPurchaseReceived(Date expiryDate);
    void onPurchasesNotAvailable(String message);
    void onError();
}
