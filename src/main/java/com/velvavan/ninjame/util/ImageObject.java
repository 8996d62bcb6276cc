/*
 * Holds one image's name, source URL and decoded bitmap; a non-null bitmap is what marks the entry
 * as cached.
 */
package com.velvavan.ninjame.util;

import android.graphics.Bitmap;

public class ImageObject {
	private String mName;
	private String mUrl;
	private Bitmap mBitmap;
	
	public ImageObject(String name, String url) {
		mName = name;
		mUrl = url;
	}
	
	/**
	 * Recycles the bitmap to release its pixel memory and then drops the reference, so isCached
	 * returns false afterwards.
	 */
	public void clear() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	public boolean isCached() {
		return mBitmap != null;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
