/*
 * Uploads a video to YouTube, then polls until YouTube reports it processed. tryUpload reads the
 * size from a file descriptor and opens a stream on the same URI. It passes both, with the temp
 * share file path, to ResumableUpload.upload, and any IOException leaves the id empty.
 * tryShowSelectableNotification broadcasts failure for an empty id. Otherwise it checks status
 * repeatedly, calling zzz(60000) between checks until timeoutExpired reports 1200 has passed. Once
 * the video is processed it broadcasts success and shows a notification.
 */
package com.velvavan.ninjame.controller;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.services.youtube.YouTube;
import com.google.ytdl.ResumableUpload;
import com.google.ytdl.UploadService;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.model.FileHelper;

import java.io.IOException;
import java.io.InputStream;

public class MPUploadService extends UploadService {


    @Override
    protected String tryUpload(Uri uri, YouTube youtube) {

        /************************************************
         * Start upload video to youtube
		 ************************************************/

        InputStream fis = null;
        String videoId = "";

        try {
            ContentResolver cr = getContentResolver();
            // The descriptor is opened only to read the size and is closed before the stream is
            // opened. getStatSize returns -1 when the size is unknown.
            ParcelFileDescriptor videoFD = cr.openFileDescriptor(uri, "r");
            long fileSize = videoFD.getStatSize();
            videoFD.close();
            fis = cr.openInputStream(uri);
            // Uses the same temp directory and share file name that FacebookShareActivity uploads
            // from.
            String fn = FileHelper.getTmpDir(this) + "/" + Const.MOVIE_FILE_NAME_FOR_SHARE;

            videoId = ResumableUpload.upload(youtube, fis, fileSize, uri, fn,
                    getApplicationContext());

        } catch (IOException e) {
            // A failure leaves videoId empty, which tryShowSelectableNotification treats as a
            // failed upload.
            Log.e(getApplicationContext().toString(), e.getMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // Nothing to do here
            }
        }
		return videoId;
    }

    /* Follow up with a polling operation to check whether YouTube has already processed
* the video, and if so then show a notification with the url of the uploaded video.
*/
    @Override
    protected void tryShowSelectableNotification(String videoId, YouTube youtube)
            throws InterruptedException {

        // An empty id sends the failure broadcast; there is no video to poll for.
        if (videoId.isEmpty()) {
            Log.d("UploadService", String.format("Upload fail, Sent broadcast %s", "com.velvavan.ninjame.FailedVideo"));
            Intent localIntent =
                    new Intent("com.velvavan.ninjame.FailedVideo");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            return;
        }

        // mStartTime, which is not declared in this class, anchors the timeout check in the loop
        // below.
        mStartTime = System.currentTimeMillis();

        boolean processed = false;

        while (! processed) {
            processed = ResumableUpload.checkIfProcessed(videoId, youtube);
            // On success the local broadcast goes out before the notification is shown, and the
            // loop ends.
            if (processed) {
                Log.d("UploadService", String.format("Sent broadcast %s", "com.velvavan.ninjame.ProcessedVideo"));
                Intent localIntent =
                        new Intent("com.velvavan.ninjame.ProcessedVideo");
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                ResumableUpload.showSelectableNotification(videoId, getApplicationContext());
                break;
            }

            Log.d("UploadService", String.format("Video [%s] is not processed yet, will retry after [%d] seconds", videoId, 60));
            // Checked after each unprocessed result and before the wait, so giving up skips the
            // last sleep; no broadcast is sent on timeout.
            if (timeoutExpired(mStartTime, 1200)) {
                Log.d("UploadService", String.format("Bailing out polling for processing status after [%d] seconds", 1200));
                break;
            }
            zzz(60000);
        }
    }
}
