/*
 * Connects the game's Cocos2dx activity to Google Play in-app billing through IabHelper, which is
 * created lazily from the activity's key. StartSetup runs billing setup. Its listener then queries
 * the inventory, reports each sku to the game, consumes owned consumables and restores purchases.
 * BuyProduct and KillProduct only act after setup has succeeded; before that they start setup and
 * return 0. Results arrive through listeners that post onPurchase calls to the GL thread. The
 * purchase listener relies on the static _lastSku that BuyProduct sets. OnActivityResult passes
 * activity results to the helper, which is how a launched purchase flow reaches its listener.
 */
package org.cocos2dx.plugins;

import android.content.Intent;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class GooglePlayInAppClient {
	private static final String TAG = Cocos2dxActivity.class.getSimpleName()
			+ "_" + GooglePlayInAppClient.class.getSimpleName();

	/**
	 * Request code given to launchPurchaseFlow; the helper's handleActivityResult matches returned
	 * results against it.
	 */
	private static final int SK_PURCHASE_REQUEST = 23232323;

	/**
	 * Not final: BuyProduct overwrites it with one of the four test ids below according to the
	 * purchase mode, and the purchase listener compares returned skus against it.
	 */
	private static String TEST_PURCHASE_SKU = "android.test.purchased";
	private static final String TEST_PURCHASED = "android.test.purchased";
	private static final String TEST_CANCELED = "android.test.canceled";
	private static final String TEST_ITEM_UNAVALBLE = "android.test.item_unavailable";
	private static final String TEST_REFUNDED = "android.test.refunded";

	// In-App google play handling
	private Cocos2dxActivity _mainActivity;
	private IabHelper _iapHelper;
	/**
	 * Set true only by a successful setup callback and never reset, Destroy included.
	 */
	private boolean _isInAppSetupFinished;
	/**
	 * Holds the latest inventory from either the initial query or a restore; KillProduct refuses
	 * to run while it is null.
	 */
	private Inventory _inventory;
	/**
	 * Static, so it is shared by every instance; BuyProduct sets it and the purchase listener
	 * always clears it when it finishes.
	 */
	private static String _lastSku;

	public GooglePlayInAppClient(Cocos2dxActivity mainActivity) {
		_mainActivity = mainActivity;
	}
	
	/**
	 * Every public entry point calls this first, so after Destroy the next call builds a fresh
	 * helper.
	 */
	private void LazyInit() {
		if (_iapHelper == null) {
			String s = _mainActivity.InAppKey();
			_iapHelper = new IabHelper(_mainActivity, s);
		}
	}

	public void Destroy() {
		if (_iapHelper != null) {
			_iapHelper.dispose();
			_iapHelper = null;
		}
	}

	public void OnActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Exceptions from the helper are only printed, so a bad result never reaches the activity.
		try {
			if (_iapHelper != null
					&& _iapHelper.handleActivityResult(requestCode, resultCode,
							data)) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Called when billing setup finishes; on success queries the inventory
	// for the game's in-app skus
	private IabHelper.OnIabSetupFinishedListener mOnSetup = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Log.e(TAG, "IABHelper OnIabSetupFinishedListener started");
			if (!result.isSuccess()) {
				Log.e(TAG,
						"IABHelper OnIabSetupFinishedListener failed: "
								+ result.toString());
			} else {
				_isInAppSetupFinished = true;
				ArrayList<String> skus = _mainActivity.GetInAppSkus();
				try {
					// Passing true also asks for sku details, which are what the inventory
					// listener reports to the game.
					_iapHelper.queryInventoryAsync(true, skus,
							mGotInventoryListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	// Called when the initial inventory query finishes: reports the skus,
	// consumes owned consumable items and then restores purchases
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.e(TAG, "IABHelper onQueryInventoryFinished started");
			if (result.isFailure()) {
				Log.e(TAG,
						"IABHelper onQueryInventoryFinished failed: "
								+ result.toString());
			} else {
				_inventory = inventory;
				List<String> skus = inventory.getAllSkus();
				Log.e(TAG, "IABHelper skus received: " + skus.size());
				int n = skus.size();
				for (int i = 0; i < n; i++) {
					_mainActivity.reportInApp(skus.get(i));
				}

				// Consumables still owned from earlier sessions are collected so that they can be
				// consumed in one batch.
				List<Purchase> lp = inventory.getAllPurchases();
				List<Purchase> llp = new ArrayList<Purchase>();
				Log.e(TAG, "IABHelper purchases received: "
						+ inventory.getAllPurchases().size());
				for (Purchase pp : lp) {
					if (_mainActivity.isInAppConsumable(pp.getSku())) {
						llp.add(pp);
					}
				}

				try {
					if ((llp.size() > 0 && _iapHelper != null)) {
						// A null listener means batch consumption results are neither logged nor
						// reported.
						_iapHelper.consumeAsync(llp, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Setup is already marked finished at this point, so this takes the restore-query
				// branch rather than restarting setup.
				RestorePurchases();
			}
		}
	};

	public void StartSetup() {
		LazyInit();
		// Repeated calls after success do nothing, which lets BuyProduct and RestorePurchases call
		// this freely.
		if (!_isInAppSetupFinished) {
			try {
				Log.e(TAG, "IABHelper start");
				_iapHelper.startSetup(mOnSetup);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			String sku = purchase.getSku();
			// A missing sku is logged as "unknown"; this listener only logs and informs the game
			// of nothing.
			if (sku == null) {
				sku = "unknown";
			}
			if (result.isSuccess()) {
				Log.e(TAG, "purchase consumed " + sku);
			} else {
				Log.e(TAG, "purchase NOT consumed " + sku + " "
						+ result.toString());
			}
		}
	};

	private IabHelper.QueryInventoryFinishedListener mRestorePurchaseListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				final Inventory inventory) {
			Log.i(TAG, "restore onQueryInventoryFinished: isSuccess: "
					+ result.isSuccess());

			Log.i(TAG, "restore onQueryInventoryFinished: " + result.getMessage());
			
			// On failure nothing is reported to the game.
			if (!result.isFailure()) {
				_inventory = inventory;
				// Only the "inapp" item type is restored; each owned sku is posted as a purchase
				// with count 1 and the query's response code.
				List<String> skus = inventory.getAllOwnedSkus("inapp");
				int n = skus.size();
				Log.i(TAG, "restore purchase size " + n);
				for (int i = 0; i < n; i++) {
					final String sku = skus.get(i);
					Log.i(TAG, "restore purchase :" + sku);
					Cocos2dxHelper.sCocos2dxHelperListener.runOnGLThread(new Runnable() {

						@Override
						public void run() {
							_mainActivity.onPurchase(sku, 1, result.getResponse());
						}
					});
					
				}
			}
		}
	};

	public void RestorePurchases() {
		// querying what the user bought
		LazyInit();
		Log.i(TAG, "java restorePurchases begin1");
		if (_iapHelper != null) {
			Log.i(TAG, "java restorePurchases begin2");
			// Before setup, this only starts setup; the setup chain ends by calling back into this
			// method.
			if (!_isInAppSetupFinished) {
				StartSetup();
			} else {
				try {
					Log.i(TAG, "java restorePurchases begin3");
					// The query list comes from the activity's store ids at indices 0 to
					// getTotalInApps()-1.
					final ArrayList<String> sskus = new ArrayList<String>();
					int n = _mainActivity.getTotalInApps();
					for (int i = 0; i < n; i++) {
						sskus.add(_mainActivity.getInAppStoreId(i));
					}

					_mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (_iapHelper != null) {
								// Clears the helper's in-progress flag so that an unfinished
								// earlier async operation cannot block this query.
								_iapHelper.flagEndAsync();
								_iapHelper.queryInventoryAsync(true,
										sskus,
										mRestorePurchaseListener);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Reports the purchase result to the game and consumes consumable items.
	// Test purchases are mapped back to the sku that was actually requested.
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase p) {
			// The sku is resolved from the purchase, then from the result, then from _lastSku. In
			// test mode, the test id is mapped back to the requested sku. Example: in mode 1,
			// BuyProduct("coins") launches android.test.purchased; the purchase returns that id,
			// which becomes "coins".
			String sku = null;
			final boolean testMode = _mainActivity.getPurchaseMode() > 0;
			if (p != null) {
				sku = p.getSku();
				if (testMode && sku!=null && sku.equals(TEST_PURCHASE_SKU)) {
					if (_lastSku != null) {
						sku = _lastSku;
					}
				}
			}

			if (sku == null) {
				sku = result.getSku();
				if (testMode && sku!=null && sku.equals(TEST_PURCHASE_SKU)) {
					if (_lastSku != null) {
						sku = _lastSku;
					}
				}
			}

			if (sku == null) {
				sku = _lastSku;
			}

			
			if (sku != null) {
				Log.i(TAG, "onIabPurchaseFinished: " + sku + " isSuccess: "
						+ result.isSuccess());

				Log.i(TAG, "onIabPurchaseFinished: " + result.getMessage());
				
				final String ssku = sku;
				// Any non-failure result, a cancel included, counts as purchased and is reported
				// with the raw response code.
				final int purchased = result.isFailure() ? 0 : 1;

				Cocos2dxHelper.sCocos2dxHelperListener.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						_mainActivity.onPurchase(ssku,
								purchased, result.getResponse());
					}
				});

				// Only successful consumable purchases are consumed, on the UI thread, after the
				// game has been notified.
				if (!result.isFailure()
						&& _mainActivity.isInAppConsumable(sku)) {
					_mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (_iapHelper != null) {
								_iapHelper.flagEndAsync();
								_iapHelper.consumeAsync(p,
										mConsumeFinishedListener);
							}
						}
					});
				}
			} else {
				Log.e(TAG,
						"Unknown sku for onIabPurchaseFinished. We must never get here, looks like something changed in google billing");
			}
			_lastSku = null;
		}
	};

	/**
	 * Returns 1 when the purchase flow was launched without an exception. It returns 0 otherwise,
	 * including when the call only started setup.
	 */
	public int BuyProduct(String sku) {
		LazyInit();
		boolean res = false;
		if (_iapHelper != null) {
			if (!_isInAppSetupFinished) {
				StartSetup();
			} else {
				_lastSku = sku;
				
				// Modes 1 to 4 select a test id. A higher mode keeps whatever test id was last
				// set, and a mode of 0 or less buys the real sku.
				int m = _mainActivity.getPurchaseMode();
				if (m>0){
					if (1==m){
						TEST_PURCHASE_SKU = TEST_PURCHASED; 
					} else if (2==m){
						TEST_PURCHASE_SKU = TEST_CANCELED; 
					} else if (3==m){
						TEST_PURCHASE_SKU = TEST_ITEM_UNAVALBLE;
					} else if (4==m){
						TEST_PURCHASE_SKU = TEST_REFUNDED;
					}
					sku = TEST_PURCHASE_SKU;							
				}
				
				try {
					_iapHelper.flagEndAsync();
					_iapHelper.launchPurchaseFlow(_mainActivity, sku,
							SK_PURCHASE_REQUEST, mPurchaseFinishedListener);
					res = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return res ? 1 : 0;
	}

	/**
	 * Returns 1 once consumption is scheduled on the UI thread, before the purchase lookup; a sku
	 * missing from the inventory is only logged.
	 */
	public int KillProduct(final String sku) {
		LazyInit();
		boolean res = false;
		Log.e(TAG, "killProduct called with sku:" + sku);
		if (_iapHelper == null) {

			Log.e(TAG, "killProduct mHelper is null");
		} else if (!_isInAppSetupFinished) {
			StartSetup();
			Log.e(TAG, "killProduct !inappsok");
		} else if (_inventory == null) {
			Log.e(TAG, "killProduct mInventory is null");
		} else {
			try {
				_mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_iapHelper.flagEndAsync();
						// The lookup uses the cached inventory from the last query, so purchases
						// made after that query are not found here.
						Purchase p = _inventory.getPurchase(sku);
						if (p == null) {
							Log.e(TAG,
									"Can not get purchase from inventory with sku :"
											+ sku);

						} else {
							Log.e(TAG, "consumeAsync is called with sku :"
									+ sku);
							_iapHelper.consumeAsync(p,
									mConsumeFinishedListener);

						}
					}
				});
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res ? 1 : 0;
	}

}
