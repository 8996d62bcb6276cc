/*
 * Links a fixed list of IabItemInfo to the store through IabHelper. setupBilling binds to billing,
 * and only if that works it fetches details for the listed product ids, passing each matched item
 * to the listener. It then writes an owned flag for every item into SharedPrefWrapper.
 * requestBilling starts a purchase, and its callback fires only after the activity forwards its
 * result to getIabHelper().handleActivityResult. The flags are written through the activity given
 * to the constructor, and tearDownBilling unbinds the service.
 */
package com.velvavan.ninjame.model;

import android.app.Activity;
import android.util.Log;

import com.velvavan.ninjame.model.billing.IabHelper;
import com.velvavan.ninjame.model.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of in-app billing: the items it sells, their details, and their purchase
 * flags.
 */
public class IabMPHelper {
    private static final String TAG = "IabMPHelper";

    public interface IabHelperListener {
        void notifyGetProductDetailsFinishedListener(IabItemInfo iabItem);

        void notifyPurchaseFinishedListener(boolean isPurchase);
    }

    private final Activity mActivity;
    private final IabHelperListener mListener;
    private final List<IabItemInfo> mItems;
    private final IabHelper mIabHelper;

    public IabMPHelper(Activity activity, IabHelperListener listener, List<IabItemInfo> items) {
        mActivity = activity;
        mListener = listener;
        mItems = items;
        mIabHelper = new IabHelper(activity);
    }

    /**
     * Connects to billing, then reads each item's details and whether it is owned.
     */
    public void setupBilling() {
        mIabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(boolean success) {
                // On failure nothing is queried, the stored flags stay as they were, and the
                // listener hears nothing.
                if (!success) {
                    Log.w(TAG, "billing is unavailable");
                    return;
                }
                try {
                    List<String> skus = new ArrayList<>();
                    for (IabItemInfo item : mItems) {
                        skus.add(item.getProductId());
                    }
                    // The listener hears only about items the store returns, and any returned id
                    // that is not in mItems is skipped.
                    for (SkuDetails details : mIabHelper.querySkuDetails(skus)) {
                        IabItemInfo item = getIabItemInfo(details.getSku());
                        if (item != null) {
                            item.setSkuDetails(details);
                            mListener.notifyGetProductDetailsFinishedListener(item);
                        }
                    }
                    List<String> owned = mIabHelper.queryOwnedSkus();
                    for (IabItemInfo item : mItems) {
                        // Every item is written, so an item the store does not list as owned is
                        // set to false, even where it was true before.
                        SharedPrefWrapper.writePurchaseFlag(mActivity, item.getProductId(), owned.contains(item.getProductId()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "reading the inventory failed", e);
                }
            }
        });
    }

    public void tearDownBilling() {
        mIabHelper.dispose();
    }

    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    /**
     * @return the item with that product id, or null when this helper doesn't sell it
     */
    public IabItemInfo getIabItemInfo(String productId) {
        // Linear search; the first item with a matching id wins.
        for (IabItemInfo item : mItems) {
            if (item.getProductId().equals(productId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The given activity opens the store screen, while the flag is written through mActivity.
     */
    public void requestBilling(Activity activity, String sku, int requestCode) {
        mIabHelper.launchPurchaseFlow(activity, sku, requestCode, new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(boolean success, String purchasedSku) {
                if (success) {
                    // The flag is keyed by the product id from the purchase data, which is the sku
                    // that onPurchaseFinished receives.
                    SharedPrefWrapper.writePurchaseFlag(mActivity, purchasedSku, true);
                }
                // The listener is called on failure as well, with false.
                mListener.notifyPurchaseFinishedListener(success);
            }
        });
    }
}
