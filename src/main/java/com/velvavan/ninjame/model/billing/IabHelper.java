/*
 * Binds to the Play Store's billing service through an explicit package intent. On connection it
 * checks in-app support for API version 3 and keeps the service only if the check passes.
 * querySkuDetails and queryOwnedSkus are blocking remote calls that need a successful setup, since
 * they use mService directly. A purchase is split in two: launchPurchaseFlow stores the request
 * code and listener and opens the store screen, and handleActivityResult matches the returning
 * result and delivers it once. dispose unbinds and drops the pending purchase.
 */
package com.velvavan.ninjame.model.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, product details, owned items
 * and the purchase flow.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The store's response code for success.
     */
    private static final int RESPONSE_OK = 0;

    public interface OnSetupFinishedListener {
        void onSetupFinished(boolean success);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(boolean success, String sku);
    }

    private final Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * -1 means no purchase is pending.
     */
    private int mRequestCode = -1;
    private OnPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // The application context holds the binding until dispose, whatever happens to the
        // activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Binds to the store's billing service; the listener hears whether in-app billing is
     * available.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                boolean supported = false;
                try {
                    supported = mService != null
                            && mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP) == RESPONSE_OK;
                } catch (RemoteException e) {
                    // A remote failure leaves supported false, so the service is dropped as
                    // unsupported.
                    Log.e(TAG, "isBillingSupported failed", e);
                }
                if (!supported) {
                    mService = null;
                }
                listener.onSetupFinished(supported);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If bindService returns false, no connection callback follows, so the listener is told at
        // once. mServiceConn is cleared so that dispose does not unbind.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onSetupFinished(false);
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    public List<SkuDetails> querySkuDetails(List<String> skus) throws RemoteException, JSONException {
        List<SkuDetails> details = new ArrayList<>();
        Bundle query = new Bundle();
        // The list is copied into an ArrayList because that is the type Bundle stores.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle result = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        // A response code other than OK gives an empty list, not an exception.
        if (result.getInt("RESPONSE_CODE") == RESPONSE_OK) {
            // Each entry is one product as a JSON string, which SkuDetails parses.
            for (String json : result.getStringArrayList("DETAILS_LIST")) {
                details.add(new SkuDetails(json));
            }
        }
        return details;
    }

    public List<String> queryOwnedSkus() throws RemoteException {
        Bundle result = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        // The null continuation token above asks for the first page of purchases. A response code
        // other than OK, or a missing list, gives an empty list, which reads as owning nothing.
        List<String> owned = result.getInt("RESPONSE_CODE") == RESPONSE_OK ? result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST") : null;
        return owned != null ? owned : new ArrayList<String>();
    }

    /**
     * Opens the store's purchase screen; its result comes back through handleActivityResult.
     * Without billing, or when the store refuses, the listener hears of a failure at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        try {
            // The empty string is the developer payload.
            Bundle result = mService == null ? null
                    : mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            if (result == null || result.getInt("RESPONSE_CODE") != RESPONSE_OK) {
                listener.onPurchaseFinished(false, sku);
                return;
            }
            PendingIntent buyIntent = result.getParcelable("BUY_INTENT");
            // The request code and listener are stored before the screen starts so the result can
            // be matched. A second launch replaces the first one's listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The zero flags and the empty fill-in intent start the sender unchanged, and the
            // result comes back to the activity's onActivityResult.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "purchase flow failed", e);
            listener.onPurchaseFinished(false, sku);
        }
    }

    /**
     * @return whether the result was the purchase flow's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for results that are not this flow's, or that were already delivered, so
        // the caller goes on handling them.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // State is cleared before the callback, so a repeated result for the same code is not
        // delivered twice.
        mRequestCode = -1;
        String sku = null;
        // A missing RESPONSE_CODE extra counts as OK.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", RESPONSE_OK) == RESPONSE_OK) {
            try {
                // A missing purchase-data extra throws NullPointerException inside the JSONObject
                // constructor and is caught with bad JSON.
                sku = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId");
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, "bad purchase data", e);
            }
        }
        // Success means only that a product id was read. For example, RESULT_CANCELED gives
        // (false, null).
        listener.onPurchaseFinished(sku != null, sku);
        return true;
    }
}
