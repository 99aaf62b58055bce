/*
 * Drives BillingHelper under Robolectric. With no billing service shadowed, setup reports a
 * failure code and billing stays off. With PaidBilling shadowing the instrumented billing package,
 * setup succeeds, a matched item starts the purchase screen, and that screen's purchase token is
 * consumed.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

	@Test
	public void unpaidServiceReportsNoBilling() {
		BillingHelper helper = new BillingHelper(Robolectric.setupActivity(Activity.class));
		// Seeded with RESULT_OK so the check below fails unless the setup callback replaced it
		// with another code.
		final int[] response = { InAppBillingService.RESULT_OK };
		helper.startSetup(r -> response[0] = r);
		assertNotEquals(InAppBillingService.RESULT_OK, response[0]);
		assertFalse(helper.canInAppBilling());
	}

	@Test
	@Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.vending.billing")
	public void paidPurchaseReachesConsume() throws Exception {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final BillingHelper helper = new BillingHelper(activity);
		// The listener fails the test if it is called, so a successful setup must finish without
		// reporting through it.
		helper.startSetup(r -> fail());
		assertTrue(helper.canInAppBilling());
		// Read before buying so it can be matched against the developerPayload in the returned
		// purchase data.
		final String payload = helper.getDeveloperPayload();
		helper.startBuyItem("book1", new BillingHelper.OnBuyItemListener() {
			public void onMatchItemListener() {
				helper.billingBuy(activity, 1001, "book1", payload);
			}

			public void onNoItemListener() {
				fail();
			}
		});

		// the purchase screen's answer, as StoreFragment.onActivityResult reads it
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// The request code given to billingBuy comes back with the started purchase screen.
		assertEquals(1001, buy.requestCode);
		JSONObject data = new JSONObject(buy.intent.getStringExtra("INAPP_PURCHASE_DATA"));
		assertEquals(payload, data.getString("developerPayload"));

		final boolean[] consumed = { false };
		helper.billingConsume(data.getString("purchaseToken"), new BillingHelper.OnConsumeItemListener() {
			public void onOKListener() {
				consumed[0] = true;
			}

			public void onNGListener() {
			}
		});
		// Checked right after the call, so the OK listener must run before billingConsume returns.
		assertTrue(consumed[0]);
	}
}
