/*
 * Holds the inputs for one face in one of two forms: an image path, or an index with a long face
 * object. The other form's fields are left null or zero. A parts path may be set afterwards, and
 * the two public flags start false and true.
 */
package com.velvavan.mpmovie;

public class MpFaceData {
    private int mIndex;
    private long mFaceObject;
    private String mPartsPath;
    private String mFacePath;
    public boolean mUseDefaultExp;
    public boolean mUseDecoItem;

    public MpFaceData(String imagePath) {
        mIndex = 0;
        mFacePath = imagePath;
        mPartsPath = null;
        mFaceObject = 0;
        mUseDefaultExp = false;
        mUseDecoItem = true;
    }

    public MpFaceData(int index, long faceObject) {
        mIndex = index;
        mFaceObject = faceObject;
        mPartsPath = null;
        mFacePath = null;
        mUseDefaultExp = false;
        mUseDecoItem = true;
    }




    public void SetPartsPath(String path) {
        mPartsPath = path;
    }

    public int GetIndex() {
        return mIndex;
    }

    public long GetFaceObject() {
        return mFaceObject;
    }

    public String GetPartsPath() {
        return mPartsPath;
    }
    public String GetFacePath() {
        return mFacePath;
    }
}
