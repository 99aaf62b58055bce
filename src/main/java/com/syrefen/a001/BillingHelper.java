package com.syrefen.a001;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.UUID;

/**
 * Google Play のアプリ内課金の窓口. startSetup connects to the billing service; billingBuy starts
 * the purchase screen, whose answer reaches the requesting screen's onActivityResult; the
 * purchase token is then consumed with billingConsume.
 */
public class BillingHelper {
	private static final String TAG = "BillingHelper";

	public interface OnUnSupportedListener {
		void onUnSupported(int response);
	}

	public interface OnBuyItemListener {
		void onMatchItemListener();

		void onNoItemListener();
	}

	public interface OnConsumeItemListener {
		void onOKListener();

		void onNGListener();
	}

	private InAppBillingService mService;
	private boolean mSupported = false;

	public BillingHelper(Context context) {
	}

	/**
	 * 課金サービスに接続. The listener hears the service's answer when it can't bill.
	 */
	public void startSetup(OnUnSupportedListener listener) {
		mService = new InAppBillingService();
		int response = mService.isBillingSupported();
		mSupported = (response == InAppBillingService.RESULT_OK);
		Log.d(TAG, "startSetup: " + response);
		if (!mSupported) {
			listener.onUnSupported(response);
		}
	}

	public boolean canInAppBilling() {
		return mSupported;
	}

	/**
	 * 商品が購入できるか確認
	 */
	public void startBuyItem(String productId, OnBuyItemListener listener) {
		if (mSupported && mService.hasProduct(productId)) {
			listener.onMatchItemListener();
		} else {
			listener.onNoItemListener();
		}
	}

	/**
	 * A fresh value for each purchase; the purchase data must bring it back.
	 */
	public String getDeveloperPayload() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 購入画面を開く. Its answer comes to activity's onActivityResult under requestCode.
	 */
	public void billingBuy(Activity activity, int requestCode, String productId, String developerPayload) {
		Intent intent = (mService == null) ? null : mService.getBuyIntent(productId, developerPayload);
		if (intent == null) {
			Log.d(TAG, "billingBuy: no purchase for " + productId);
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 購入の消費
	 */
	public void billingConsume(String token, OnConsumeItemListener listener) {
		if (mService != null && mService.consumePurchase(token) == InAppBillingService.RESULT_OK) {
			listener.onOKListener();
		} else {
			listener.onNGListener();
		}
	}

	public void close() {
		mService = null;
		mSupported = false;
	}
}
