package com.syrefen.a001;

import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Play billing as it answers after a payment, for the tests that buy: billing works, every product
 * is on sale, the purchase screen answers with the purchase data, and what it sold can be consumed.
 * Use with @Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.vending.billing").
 */
@Implements(InAppBillingService.class)
public class PaidBilling {
	private final Set<String> mSold = new HashSet<>();

	@Implementation
	protected int isBillingSupported() {
		return InAppBillingService.RESULT_OK;
	}

	@Implementation
	protected boolean hasProduct(String productId) {
		return true;
	}

	@Implementation
	protected Intent getBuyIntent(String productId, String developerPayload) {
		String token = UUID.randomUUID().toString();
		mSold.add(token);
		JSONObject data = new JSONObject(Map.of("productId", productId, "developerPayload", developerPayload, "purchaseToken", token));
		return new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", data.toString())
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	@Implementation
	protected int consumePurchase(String purchaseToken) {
		return mSold.remove(purchaseToken) ? InAppBillingService.RESULT_OK : InAppBillingService.RESULT_ITEM_NOT_OWNED;
	}
}
