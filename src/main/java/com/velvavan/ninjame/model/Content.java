/*
 * Describes one of four movie contents by index: its movie directory path, whether it is a paid
 * item, and the product ID used for purchase. The constructor fills these from a switch. Index 0
 * (castle) is free and has a null product ID, indices 1 to 3 are paid, and any other index leaves
 * the path and product ID null and paid false.
 */
package com.velvavan.ninjame.model;

/**
 * @Description コンテンツに関するデータを保持する
 */
public class Content {

    /**
     * Relative paths with leading and trailing slashes; ContentManager puts its resource directory
     * and another slash in front of them.
     */
    public final String movieCastlePath = "/movie/castle/";
    public final String movieCakePath = "/movie/cake/";
    public final String movieWafuPath = "/movie/wafu/";
    public final String movieBuildingPath = "/movie/building/";

    private int mIndex;//コンテンツindex
    private boolean mPaid;//課金の有無
    private String mPath;//コンテンツのパス
    private String mProductID;//課金アイテムID

    public Content(int index){
        setIndex(index);
        //コンテンツごとのデータを詰める
        switch (index){
            case 0: {//城
                setPath(movieCastlePath);
                break;
            }
            case 1: {//ケーキ
                setPath(movieCakePath);
                setPaid(true);
                setProductID("com.velvavan.ninjame.cake");
                break;
            }
            case 2: {//和風
                setPath(movieWafuPath);
                setPaid(true);
                setProductID("com.velvavan.ninjame.wafu");
                break;
            }
            case 3: {//ビル
                setPath(movieBuildingPath);
                setPaid(true);
                setProductID("com.velvavan.ninjame.building");
                break;
            }
            default:
                break;
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public boolean isPaid() {
        return mPaid;
    }

    public void setPaid(boolean flag){
        this.mPaid = flag;
    }

    public String getProductID() {
        return mProductID;
    }

    public void setProductID(String mProductID) {
        this.mProductID = mProductID;
    }
}
