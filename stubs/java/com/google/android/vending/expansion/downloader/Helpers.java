/*
 * Stand-in for the APK expansion downloader library, which isn't served here: the expansion
 * file's name and place, its check, and the texts of the download states.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The app's OBB folder, where expansion files are saved. */
    public static String getSaveFilePath(Context c) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName()).getPath();
    }

    /**
     * True when the file is there with the given size; a file of another size is deleted when
     * deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            default:
                return R.string.state_unknown;
        }
    }

    /** @param bytesPerMillisecond download speed; the text is in kilobytes per second */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.ENGLISH, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** @param timeRemainingMillis as h:mm above an hour, else as m:ss */
    public static String getTimeRemaining(long timeRemainingMillis) {
        long seconds = timeRemainingMillis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.ENGLISH, "%d:%02d", seconds / 3600, seconds / 60 % 60);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }
}
