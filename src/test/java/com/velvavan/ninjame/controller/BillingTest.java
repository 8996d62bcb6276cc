/*
 * Checks in-app purchase on the dance screen against two billing services that each test hands to
 * Device.danceScreen. CountingStore keeps the base InAppBillingService's answers and counts buy
 * requests. PaidStore lists a price per sku, returns a buy intent and reports the skus the test
 * has added to owned. Contents are chosen by their index in the content list, and showsPurchaseUI
 * checks that the purchase UI and the playback controls are never shown together. The paid test
 * delivers the purchase result through onActivityResult, then launches the app again to see the
 * flag persist.
 */
package com.velvavan.ninjame.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.velvavan.ninjame.Device;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.model.SharedPrefWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The sku of the content at index 1, whose purchase flag is read back through
     * SharedPrefWrapper.
     */
    private static final String CAKE = "com.velvavan.ninjame.cake";

    /** The store's stand-in as it is, counting the purchases asked of it. */
    static class CountingStore extends InAppBillingService {
        /**
         * How many times getBuyIntent was called. The offline step expects it to stay at 1, so the
         * app must not ask the store when there is no network.
         */
        int buyRequests;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            buyRequests++;
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    }

    /** The store set to paid, here in the tests only: it lists prices and completes purchases. */
    static class PaidStore extends InAppBillingService {
        final ArrayList<String> owned = new ArrayList<>();

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // The base bundle supplies the DETAILS_LIST that entries are added to. Requesting CAKE
            // adds {"productId":"com.velvavan.ninjame.cake","price":"$0.99"}, and the dance screen
            // then shows "$0.99" as its purchase text.
            Bundle result = super.getSkuDetails(apiVersion, packageName, type, skus);
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                result.getStringArrayList("DETAILS_LIST").add("{\"productId\":\"" + sku + "\",\"price\":\"$0.99\"}");
            }
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // The dance screen launches this BUY_INTENT as an intent sender, and the paid test
            // reads it back with getLastIntentSenderRequest.
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(Device.app(), 0, new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle result = super.getPurchases(apiVersion, packageName, type, token);
            // owned starts empty. The paid test adds CAKE after the buy, so later getPurchases
            // answers report it.
            result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").addAll(owned);
            return result;
        }
    }

    /**
     * Clicks a content by its child index: 0 shows no purchase UI, while 1 is the CAKE content.
     */
    private static void choose(Activity dance, int content) {
        ((ViewGroup) dance.findViewById(R.id.contentListLayout)).getChildAt(content).performClick();
    }

    /**
     * Whenever the purchase UI is visible, buzzUI, controlBottom and the share button are hidden
     * and the close button is shown, and the reverse holds when it is hidden. Returns whether the
     * purchase UI is visible.
     */
    private static boolean showsPurchaseUI(Activity dance) {
        boolean purchase = dance.findViewById(R.id.purchaseUI).getVisibility() == View.VISIBLE;
        assertEquals(purchase, dance.findViewById(R.id.buzzUI).getVisibility() != View.VISIBLE);
        assertEquals(purchase, dance.findViewById(R.id.controlBottom).getVisibility() != View.VISIBLE);
        assertEquals(purchase, dance.findViewById(R.id.closeImgButton).getVisibility() == View.VISIBLE);
        assertEquals(purchase, dance.findViewById(R.id.shareImgButton).getVisibility() != View.VISIBLE);
        return purchase;
    }

    @Test
    public void unpaidContentShowsBuyAndNothingUnlocks() throws Exception {
        CountingStore store = new CountingStore();
        Activity dance = Device.danceScreen(store).get();

        choose(dance, 1);
        assertTrue(showsPurchaseUI(dance));
        assertEquals("Buy", ((TextView) dance.findViewById(R.id.purchaseTxtView)).getText().toString());
        choose(dance, 0);
        assertFalse(showsPurchaseUI(dance));

        choose(dance, 1);
        dance.findViewById(R.id.purchaseImgBtn).performClick();
        assertEquals(1, store.buyRequests);
        assertTrue(showsPurchaseUI(dance));
        // CountingStore never completes a purchase, so the flag stays false after the click.
        assertFalse(SharedPrefWrapper.readPurchaseFlag(dance, CAKE));

        ConnectivityManager cm = (ConnectivityManager) dance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline. The second click must show the network
        // toast without another getBuyIntent call.
        shadowOf(cm).setActiveNetworkInfo(null);
        dance.findViewById(R.id.purchaseImgBtn).performClick();
        assertEquals(1, store.buyRequests);
        assertEquals(dance.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchaseUnlocksAndTheFlagOutlivesTheScreen() throws Exception {
        PaidStore store = new PaidStore();
        Activity dance = Device.danceScreen(store).get();
        choose(dance, 1);
        assertEquals("$0.99", ((TextView) dance.findViewById(R.id.purchaseTxtView)).getText().toString());

        dance.findViewById(R.id.purchaseImgBtn).performClick();
        ShadowActivity.IntentSenderRequest buy = shadowOf(dance).getLastIntentSenderRequest();
        assertEquals(BuzzActivity.PURCHASE_REQUEST_CODE, buy.requestCode);
        // The sku is added before the result is delivered, so any getPurchases call the app makes
        // while handling the result already sees it.
        store.owned.add(CAKE);
        // Delivers the result the store's purchase screen would return: RESPONSE_CODE 0 and the
        // purchase data JSON for CAKE.
        shadowOf(dance).callOnActivityResult(buy.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + CAKE + "\"}"));

        assertEquals(dance.getString(R.string.msg_purchased), ShadowToast.getTextOfLatestToast());
        assertFalse(showsPurchaseUI(dance));

        // danceScreen relaunches through newProcess, which resets the singletons and the store.
        // Passing the same PaidStore keeps owned, while the flag must come from the stored
        // preferences.
        Activity again = Device.danceScreen(store).get();
        assertTrue(SharedPrefWrapper.readPurchaseFlag(again, CAKE));
        choose(again, 1);
        assertFalse(showsPurchaseUI(again));
    }
}
