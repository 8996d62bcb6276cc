/*
 * Checks for and mounts one main expansion (OBB) file whose version and expected byte size are
 * fixed in xAPKFile. exFilesDelivered asks the downloader Helpers whether a file of that name and
 * size exists. mountExDir builds the path under Helpers' save directory and passes it to
 * StorageManager.mountObb, which reports the outcome to the given listener.
 */
package com.velvavan.ninjame.model;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

public class ExFilesManager {
	/**
	 * The file name comes from isMain and version 6; exFilesDelivered also requires the size to be
	 * exactly 68855866 bytes.
	 */
	private static final XAPKFile xAPKFile = new XAPKFile(true, 6, 68855866L);

	/** Wrapper class for expansion file info. */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	private static ExFilesManager self = null;
	private final String TAG = "ExFilesManager";

	public ExFilesManager() {

	}

	/**
	 * Creates the shared instance on first call; the constructor is public, so other instances can
	 * also exist.
	 */
	public static ExFilesManager getInstance() {
		if (null == self)
			self = new ExFilesManager();
		return self;
	}

	public boolean exFilesDelivered(Context context) {
		String fileName = Helpers.getExpansionAPKFileName(context, xAPKFile.mIsMain, xAPKFile.mFileVersion);
		return Helpers.doesFileExist(context, fileName, xAPKFile.mFileSize, false);
	}

	public boolean mountExDir(Context context, OnObbStateChangeListener obbListener) {
		String rootPath = Helpers.getSaveFilePath(context);
		String mainFileName = Helpers.getExpansionAPKFileName(context, xAPKFile.mIsMain, xAPKFile.mFileVersion);
		String filePath = rootPath + File.separator + mainFileName;

		File f = new File(filePath);
		Log.i(TAG, "Obb file existence: " + f.exists());
		// Returns false without mounting when the file is absent; a true result from mountObb
		// means only that the mount request was queued.
		if (!f.exists()) {
			return false;
		}

		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		return sm.mountObb(filePath, null, obbListener);
	}
}
