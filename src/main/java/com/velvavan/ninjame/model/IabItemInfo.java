/*
 * Links an in-app product ID to its SkuDetails and reports whether the item is owned. Ownership is
 * not stored here; it is read on each call from a saved purchase flag keyed by the product ID
 * through SharedPrefWrapper.
 */
package com.velvavan.ninjame.model;

import android.content.Context;

import com.velvavan.ninjame.model.billing.SkuDetails;

/**
 * @Description アプリ内課金されるアイテムのインベントリ情報を保持しておくクラス
 */
public class IabItemInfo {

    private String mProductId;
    /**
     * Null until setSkuDetails is called.
     */
    private SkuDetails mSkuDetails;

    public IabItemInfo(String productId){
        mProductId = productId;
    }

    /**
     * アイテムの所有状態を取得する
     *
     * @param   context      所有状態を読み出すためのコンテキスト
     * @return  true:所有されている状態
     */
    public boolean isPurchase(Context context) {
        return SharedPrefWrapper.readPurchaseFlag(context, mProductId);
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        this.mProductId = productId;
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.mSkuDetails = skuDetails;
    }
}
