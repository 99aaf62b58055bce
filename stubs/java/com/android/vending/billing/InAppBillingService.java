/*
 * Stand-in for Google Play's in-app billing service (the Play Store app on the phone takes the
 * payments; these machines have none). It answers unpaid: billing is unavailable, no product is
 * on sale and nothing is owned. Only tests call setPaid(true); then it sells every product,
 * answering the purchase with the data the purchase screen would return, and owns what it sold
 * until that is consumed.
 */
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static boolean sPaid = false;
    private static final Set<String> sOwned = new HashSet<>();

    /** For tests only: no app code calls this. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
        sOwned.clear();
    }

    public int isBillingSupported() {
        return sPaid ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public boolean hasProduct(String productId) {
        return sPaid;
    }

    /**
     * The purchase screen's intent, holding the answer it gives (RESPONSE_CODE,
     * INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE); null when unpaid.
     */
    public Intent getBuyIntent(String productId, String developerPayload) {
        if (!sPaid) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        try {
            data.put("productId", productId).put("developerPayload", developerPayload).put("purchaseToken", token);
        } catch (JSONException e) {
            return null;
        }
        sOwned.add(token);
        return new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    public int consumePurchase(String purchaseToken) {
        return sOwned.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
