/*
 * Told whether a licence code activated, and until when.
 */
package com.norvirel.Helpers.Subscription;

import java.util.Date;

public interface ILicenseListener {
    void onLicenseOke(Date subscriptionEndDate);
    void OnLicenseFailed(String message);
}
