/*
 * Adds a photo ID and a full-size source URL to the name and thumbnail URL kept by ImageObject;
 * FBManager fills these from the picture and source fields.
 */
package com.velvavan.ninjame.model;

import com.velvavan.ninjame.util.ImageObject;

public class FBPhoto extends ImageObject {
    private String mId;
    private String mSrcUrl;

    public FBPhoto(String id, String name, String picUrl, String srcUrl){
        super(name, picUrl);
        mId = id;
        mSrcUrl = srcUrl;
    }

    public String getId() {
        return mId;
    }

    public String getSrcUrl() {
        return mSrcUrl;
    }

    public void setSrcUrl(String mSrcUrl) {
        this.mSrcUrl = mSrcUrl;
    }
}
