/*
 * Keeps decoded bitmaps in memory, looked up by URL, and evicts the earliest-added ones once their
 * total size passes 20 MB. getImage first scans the list under the shared lock. A hit that still
 * holds a bitmap is reported at once on the caller's thread. Otherwise a new thread decodes the
 * URL, may append the result and update the byte count before trimming, and then calls the
 * listener from that background thread.
 */
package com.velvavan.ninjame.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageCache {
	private final String TAG = "ImageCache";
	private static final int MAX_CACHED_BYTES = 20 * 1024 * 1024; //20MB
	private static ImageCache sInstance;
	private List<ImageObject> mListImages;
	private int mCachedBytes;
	/**
	 * Guards both mListImages and mCachedBytes; after construction every read or change of them
	 * happens inside synchronized (mLock).
	 */
	private Object mLock;
	
	public interface OnLoadImageListener {
		public void onCompleted(ImageObject io);
		public void onFailed();
	}
	
	public ImageCache() {
		mListImages = new ArrayList<ImageObject>();
		mCachedBytes = 0;
		mLock = new Object();
	}
	
	public static ImageCache getInstance() {
		if (sInstance == null) {
			sInstance = new ImageCache();
		}
		return sInstance;
	}
	
	public void clear() {
		synchronized (mLock) {
			while (mListImages.size() > 0) {
				ImageObject io = mListImages.get(0);
				io.clear();
				mListImages.remove(io);
			}
			mCachedBytes = 0;
		}
	}
	
	/**
	 * When listener is null, the decoded bitmap is neither cached nor reported, whatever needCache
	 * says.
	 */
	public void getImage(final String url, final boolean needCache, final OnLoadImageListener listener) {
		ImageObject io = getCachedImage(url);
		if (io != null && io.isCached()) {
			if (listener != null) {
				listener.onCompleted(io);
			}
		} else {
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Bitmap bitmap = ImageUtil.decodeUrl(url);
					if (listener != null) {
						if (bitmap != null) {
							// The name is left empty because lookups match only on the URL.
							ImageObject io = new ImageObject("", url);
							io.setBitmap(bitmap);
							if (needCache) {
								synchronized (mLock) {
									mListImages.add(io);
									mCachedBytes += bitmap.getByteCount();
									Log.d(TAG, "add ++++++++++++++++++++++ " + mCachedBytes);
								}
								// Runs after the lock above is released and takes the lock again
								// itself.
								cleanup();
							}
							listener.onCompleted(io);
						} else {
							listener.onFailed();
						}
					}
				}
			});
			thread.start();
		}
	}
	
	private ImageObject getCachedImage(String url) {
		synchronized (mLock) {
			for(ImageObject io : mListImages) {
				if (io.getUrl() != null && io.getUrl().equals(url)) {
					return io;
				}
			}
			return null;
		}
	}
	
	private void cleanup() {
		synchronized (mLock) {
			// Evicts from the front, so the oldest entries go first; for example, at 21 MB with a
			// 2 MB head image, one removal leaves 19 MB and the loop stops.
			while (mCachedBytes > MAX_CACHED_BYTES && mListImages.size() > 0) {
				ImageObject io = mListImages.get(0);
				mCachedBytes -= io.getBitmap().getByteCount();
				mListImages.remove(io);
				Log.d(TAG, "cleanup --------------------- " + mCachedBytes);
			}
		}
	}
}
