/*
 * Keeps one boolean per product id in the private "purchase" preferences file, and an id never
 * written reads as false. Writes use apply, so they reach disk later, but reads in the same
 * process see the new value at once.
 */
package com.velvavan.ninjame.model;

import android.content.Context;

/**
 * Purchase flags, one per product id, kept in the app's preferences.
 */
public class SharedPrefWrapper {
    private static final String PREF_PURCHASE = "purchase";

    public static boolean readPurchaseFlag(Context context, String productId) {
        return context.getSharedPreferences(PREF_PURCHASE, Context.MODE_PRIVATE).getBoolean(productId, false);
    }

    public static void writePurchaseFlag(Context context, String productId, boolean purchased) {
        context.getSharedPreferences(PREF_PURCHASE, Context.MODE_PRIVATE).edit().putBoolean(productId, purchased).apply();
    }
}
