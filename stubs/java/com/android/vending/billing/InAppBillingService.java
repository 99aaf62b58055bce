/*
 * Stand-in for Google Play's in-app billing service (the Play Store app on the phone takes the
 * payments; these machines have none). It answers unpaid, always: billing is unavailable, no
 * product is on sale, there is no purchase screen and nothing is owned to consume. Tests that need
 * a paid service bring their own (a Robolectric shadow among the tests).
 */
package com.android.vending.billing;

import android.content.Intent;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public int isBillingSupported() {
        return RESULT_BILLING_UNAVAILABLE;
    }

    public boolean hasProduct(String productId) {
        return false;
    }

    /** The purchase screen's intent; there is none. */
    public Intent getBuyIntent(String productId, String developerPayload) {
        return null;
    }

    public int consumePurchase(String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
