/*
 * Adds an album ID to the name and picture URL held by ImageObject; FBManager builds one for each
 * album in a Graph response.
 */
package com.velvavan.ninjame.model;

import com.velvavan.ninjame.util.ImageObject;

public class FBAlbum extends ImageObject {
    private String mId;

    public FBAlbum(String id, String name, String picUrl){
        super(name, picUrl);
        mId = id;
    }

    public String getId(){
        return mId;
    }
}
