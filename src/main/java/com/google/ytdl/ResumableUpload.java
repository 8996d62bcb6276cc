/*
 * Builds a public video whose title and tags come from Constants, sends it through the YouTube
 * Data API's resumable upload, and returns the new id, or "" when the upload fails. If the account
 * has not yet granted consent, the Play services consent intent goes out in a local broadcast
 * under REQUEST_AUTHORIZATION_INTENT so a listening screen can show it. The other two static
 * methods take that id: checkIfProcessed polls YouTube's processing state, and
 * showSelectableNotification posts a notification that opens the watch page. upload blocks until
 * the last chunk is sent, so it has to run off the main thread.
 */
package com.google.ytdl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Resumable uploads to YouTube and their follow-up.
 */
public class ResumableUpload {
    private static final String TAG = "ResumableUpload";
    /**
     * The receiver must register this exact action and read the consent intent from the extra
     * named on the next line.
     */
    private static final String REQUEST_AUTHORIZATION_INTENT = "com.google.example.yt.RequestAuth";
    private static final String REQUEST_AUTHORIZATION_INTENT_PARAM = "com.google.example.yt.RequestAuth.param";

    /**
     * @return the new video's id, or "" on failure; when the account must first authorise the
     * app, the authorisation request is broadcast to the share screen
     */
    public static String upload(YouTube youtube, InputStream fileInputStream, long fileSize, Uri mFileUri,
                                String path, Context context) {
        Video video = new Video();
        VideoStatus status = new VideoStatus();
        status.setPrivacyStatus("public");
        video.setStatus(status);

        VideoSnippet snippet = new VideoSnippet();
        snippet.setTitle(Constants.DEFAULT_KEYWORD);
        snippet.setTags(Arrays.asList(Constants.DEFAULT_KEYWORD, Constants.UPLOAD_PLAYLIST));
        video.setSnippet(snippet);

        // The MIME type lets YouTube detect the container itself, and the buffer cuts down the
        // small reads from the source stream.
        InputStreamContent content = new InputStreamContent("video/*", new BufferedInputStream(fileInputStream));
        // fileSize must be the stream's exact byte count, because the resumable protocol declares
        // the total length before the first chunk.
        content.setLength(fileSize);
        try {
            // The part list names the resource parts that the request writes and the response
            // returns.
            YouTube.Videos.Insert insert = youtube.videos().insert("snippet,statistics,status", video, content);
            MediaHttpUploader uploader = insert.getMediaHttpUploader();
            // Turning off direct upload picks the resumable protocol, so the file goes in chunks
            // instead of in one request.
            uploader.setDirectUploadEnabled(false);
            return insert.execute().getId();
        } catch (UserRecoverableAuthIOException e) {
            Intent authIntent = new Intent(REQUEST_AUTHORIZATION_INTENT);
            // e.getIntent() is the system screen where the user grants the upload scope, and the
            // receiver starts it.
            authIntent.putExtra(REQUEST_AUTHORIZATION_INTENT_PARAM, e.getIntent());
            LocalBroadcastManager.getInstance(context).sendBroadcast(authIntent);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "upload failed", e);
        }
        return "";
    }

    /**
     * @return whether YouTube has finished processing the video
     */
    public static boolean checkIfProcessed(String videoId, YouTube youtube) {
        try {
            // Only the processingDetails part is requested, which is all the check reads.
            YouTube.Videos.List list = youtube.videos().list("processingDetails");
            list.setId(videoId);
            VideoListResponse response = list.execute();
            List<Video> videos = response.getItems();
            // Only one listed item whose status is "succeeded" counts as processed; an unknown id
            // gives an empty list and so false. A missing processingDetails throws
            // NullPointerException, which the RuntimeException catch turns into false.
            return videos != null && videos.size() == 1
                    && "succeeded".equals(videos.get(0).getProcessingDetails().getProcessingStatus());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "processing check failed", e);
            return false;
        }
    }

    /**
     * Notifies that the video is up; a tap opens its watch page.
     */
    public static void showSelectableNotification(String videoId, Context context) {
        // Data URIs that differ make distinct intents, so each video gets its own PendingIntent
        // even though every one uses request code 0.
        Intent watch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        PendingIntent pending = PendingIntent.getActivity(context, 0, watch, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(Constants.DEFAULT_KEYWORD)
                .setContentText(watch.getDataString())
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(videoId.hashCode(), notification);
    }
}
