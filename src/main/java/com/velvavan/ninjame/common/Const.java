/*
 * Holds app-wide string constants and enums: intent extra keys, file names for shared and mailed
 * movies, resource directory names, ad and analytics identifiers, and the mapping from purchasable
 * item types to store product IDs. Callers read the static fields directly. getIABItemId and
 * getTrackingID are the only two methods.
 */
package com.velvavan.ninjame.common;

public class Const {
    public static final String EX_DATA_KEY_SOURCE_PATH = "SourcePath";
    public static final String EX_DATA_KEY_SELECT_IDX = "SelectIndex";
    public static final String EX_DATA_KEY_SET_DEFAULT_DATA = "SetDefaultData";

    // movie file name for share movie
    public static final String MOVIE_FILE_NAME_FOR_SHARE = "ninjame_share.mp4";
    // movie file name for mail attachment
    public static final String MOVIE_FILE_NAME_FOR_MAIL = "ninjame_mail.mp4";

    public static final String RES_DIR_NAME = "res_new";
    public static final String RES_OLD_DIR_NAME = "res";

    public static final String AD_GENERATION_LOCATION_ID = "YOUR_AD_LOCATION_ID";

    public enum IABItemType {
       Cake, Wafu, Building
    }
    // IAB Item ID
    private static final String IAB_ITEM_ID_CAKE = "com.velvavan.ninjame.cake";
    private static final String IAB_ITEM_ID_WAFU = "com.velvavan.ninjame.wafu";
    private static final String IAB_ITEM_ID_BUILDING = "com.velvavan.ninjame.building";
    private static final String IAB_ITEM_ID_TEST = "android.test.purchased";
    /**
     * Maps each IABItemType to its product ID through an if-chain. A null type matches no branch
     * and returns null, as would any enum value added without its own branch.
     */
    public static String getIABItemId(IABItemType type) {
        if ( type ==  IABItemType.Cake ) {
            return IAB_ITEM_ID_CAKE;
        } else if ( type == IABItemType.Wafu  ) {
            return IAB_ITEM_ID_WAFU;
        } else if ( type == IABItemType.Building  ) {
            return IAB_ITEM_ID_BUILDING;
        }
        return null;
    }

    /**
     *  GATrackingID
     */
    private static final String GA_TRACKING_ID_DEVELOP = "YOUR_GA_TRACKING_ID_DEVELOP";
    private static final String GA_TRACKING_ID_PRODUCTION = "YOUR_GA_TRACKING_ID_PRODUCTION";

    /**
     * Returns the production ID. MPApplication passes it to GoogleAnalytics.newTracker when it
     * first builds its tracker.
     */
    public static String getTrackingID() {
        return GA_TRACKING_ID_PRODUCTION;
    }


    /**
     *  Request share type
     */
    public enum ReqShareType {
        None,
        Facebook,
        Youtube,
        Mail
    }

}
