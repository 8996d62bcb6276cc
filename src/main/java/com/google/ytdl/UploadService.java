/*
 * Runs each upload intent on the IntentService worker thread, one intent at a time. Every intent
 * gets a fresh OAuth credential for the account in its extra, limited to the upload scope, and a
 * YouTube client built on it. The work then goes to the subclass's two hooks in order: tryUpload,
 * then tryShowSelectableNotification with the id that upload returned. timeoutExpired, zzz and
 * mStartTime are there for the subclass's polling loop.
 */
package com.google.ytdl;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;

import java.util.Arrays;

/**
 * Uploads the video named by the intent's data URI to YouTube for the account in the
 * "accountName" extra, then follows the upload up.
 */
public abstract class UploadService extends IntentService {
    private static final String TAG = "UploadService";

    protected long mStartTime;

    public UploadService() {
        super("YTUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri fileUri = intent.getData();
        String accountName = intent.getStringExtra("accountName");

        // The credential asks only for the scopes in Auth.SCOPES, and each request fetches its
        // token for the account selected on the next line.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Auth.SCOPES));
        credential.setSelectedAccountName(accountName);
        // Token fetches that fail with an I/O error are retried after growing delays.
        credential.setBackOff(new ExponentialBackOff());

        YouTube youtube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), credential)
                .setApplicationName(Constants.APP_NAME)
                .build();

        // The id can be "" after a failed upload, and the follow-up hook is still called with it.
        String videoId = tryUpload(fileUri, youtube);
        try {
            tryShowSelectableNotification(videoId, youtube);
        } catch (InterruptedException e) {
            Log.w(TAG, "follow-up interrupted");
        }
    }

    /**
     * @return the new video's id, or "" when the upload failed
     */
    protected abstract String tryUpload(Uri uri, YouTube youtube);

    protected abstract void tryShowSelectableNotification(String videoId, YouTube youtube) throws InterruptedException;

    /**
     * For example, with startTime at 10,000 ms and timeoutSeconds at 60, this turns true once the
     * clock passes 70,000 ms. The long multiply keeps large timeouts from overflowing an int.
     */
    protected boolean timeoutExpired(long startTime, int timeoutSeconds) {
        return System.currentTimeMillis() - startTime > timeoutSeconds * 1000L;
    }

    /**
     * duration is in milliseconds.
     */
    protected void zzz(int duration) throws InterruptedException {
        Thread.sleep(duration);
    }
}
