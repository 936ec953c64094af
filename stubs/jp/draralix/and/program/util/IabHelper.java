/*
 * Stand-in for the in-app billing store, which does not run here: it opens no store screen and
 * answers as the store does for a user who has paid for nothing. Only a test's own call sets it to pay.
 */
package jp.draralix.and.program.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	// the store's state, outside the app: shared by all helpers, empty and unpaid at first
	public static final Map<String, Purchase> bought = new HashMap<String, Purchase>();
	public static boolean pays = false;

	private boolean disposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		listener.onIabSetupFinished(new IabResult(IabResult.OK));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		// Answers at once on the calling thread, unlike the real helper, which queries on a
		// background thread.
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK), new Inventory(bought));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		checkNotDisposed();
		if (bought.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.ITEM_ALREADY_OWNED), null);
		} else if (!pays) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED), null);
		} else {
			Purchase purchase = new Purchase("inapp", sku, extraData);
			bought.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK), purchase);
		}
	}

	// no store screen is opened, so no activity result is the helper's own
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
	}
}
