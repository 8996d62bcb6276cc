/*
 * Plays a recorded video passed in the launching intent and uploads the temp share file to
 * Facebook. onCreate starts playback of the intent's data URI and points mVideoFile at the fixed
 * share file in the temp directory. It then opens or reuses the active Facebook session with
 * publish_actions. Session changes arrive in onSessionStateChange, which asks for publish
 * permission when it is missing. Login and permission dialogs report back through
 * onActivityResult, which must pass the result to the session. uploadVideo, with a click-handler
 * signature, sends the file asynchronously with a fixed title and closes the activity once the
 * response arrives.
 */
package com.velvavan.ninjame.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.velvavan.ninjame.R;
import com.velvavan.ninjame.common.Const;
import com.velvavan.ninjame.model.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FacebookShareActivity extends Activity {
    private final static String TAG = "FbShare";

    /**
     * Publish permissions the upload needs; sessionHasNecessaryPerms and getMissingPermissions
     * check against this list.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    private VideoView mVideoView;
    private MediaController mc;
    private File mVideoFile;

    private ProgressDialog progressDialog;

    private String requestId;

    /**
     * Attached both to the open request and to the session itself, so that state changes reach
     * onSessionStateChange.
     */
    private Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Request code for the publish-permission request made in onSessionStateChange; its result
     * comes back through onActivityResult.
     */
    private final int REAUTH_ACTIVITY_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb_share);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The video shown comes from the intent's URI, while the upload later reads the fixed
        // share file in the temp directory.
        reviewVideo(uri);
        Log.i(TAG, "check video path from uri: " + uri.toString());

        mVideoFile = new File(FileHelper.getTmpDir(getApplicationContext()), Const.MOVIE_FILE_NAME_FOR_SHARE);
        if (mVideoFile != null) {
            startRequestFacebookInfo(savedInstanceState);
        } else {
            Log.e(TAG, "video file path not valid");
        }

    }

    public void startRequestFacebookInfo(Bundle savedInstanceState) {

        Session session = Session.getActiveSession();

        // An already open session is handled as if its state had just changed, so the permission
        // check runs at once.
        if (session != null && session.isOpened()) {
            onSessionStateChange(session, session.getState(), null);
        } else {
            Log.i(TAG, "Open Active Session");
            // The new session is made active before opening, so later Session.getActiveSession
            // calls in this activity find it.
            Session newSession = new Session(this);
            Session.setActiveSession(newSession);

            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setCallback(mSessionCallback);
            openRequest.setPermissions(Arrays.asList("publish_actions"));

            newSession.addCallback(mSessionCallback);

            // Opening for publish shows the login and permission UI; the result returns through
            // onActivityResult and then the callback.
            newSession.openForPublish(openRequest);
        }
    }

    public void onSessionStateChange(Session session, SessionState state,
                                     Exception exception) {
        Log.i(TAG, "session state: " + state.toString());

        Log.i(TAG, "opened: " + session.isOpened() + ", error: " + (exception == null ? "" : exception.toString()));
        // Errors are only logged; no retry or message is shown to the user.
        if (exception != null) {
            Log.e(TAG, "session status error: " + exception.getLocalizedMessage());
        } else if (session.isOpened()){
            // Only an open session that lacks publish_actions gets a new permission request,
            // tagged with REAUTH_ACTIVITY_CODE.
            if (!sessionHasNecessaryPerms(session)){
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, Arrays.asList("publish_actions"))
                        .setRequestCode(REAUTH_ACTIVITY_CODE);

                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((MPApplication) getApplication()).sendScreenView("FacebookShareScreen");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding the result lets the session complete the login and permission requests
        // started from this activity.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void reviewVideo(Uri mFileUri) {
        try {
            // Any failure while setting up playback is caught and logged, so onCreate still goes
            // on to the session setup.
            mVideoView = (VideoView) findViewById(R.id.videoView);
            mc = new MediaController(this);
            mVideoView.setMediaController(mc);
            mVideoView.setVideoURI(mFileUri);
            mc.show();
            mVideoView.start();
        } catch (Exception e) {
            Log.e(getLocalClassName(), e.toString());
        }
    }

    public void uploadVideo(View view) {
        Log.i(TAG, "upload video: " + (mVideoFile != null?mVideoFile.getPath():""));

        Session session = Session.getActiveSession();
        if (session != null) {
            List<String> permission = session.getPermissions();
            Log.i(TAG, "permissions: " + permission.toString());

            // A missing permission starts a request, but the upload below is still attempted in
            // the same call.
            if (!permission.contains("publish_actions")) {
                Log.i(TAG, "We don't have publish permission yet");
                requestPermissions();
            }
            try {
                if (mVideoFile != null) {
                    // newUploadVideoRequest throws FileNotFoundException when the file cannot be
                    // opened, and the catch below turns that into an error toast.
                    Request request = Request.newUploadVideoRequest(session, mVideoFile,
                            new Request.Callback() {
                                @Override
                                public void onCompleted(Response response) {
                                    if (response.getError() != null) {
                                        // error response
                                        Log.e(TAG, "Fb upload response: " + response.getError());
                                        Toast.makeText(FacebookShareActivity.this.getApplication(), R.string.fb_upload_error, Toast.LENGTH_LONG).show();
                                    } else {
                                        // success response
                                        Log.i(TAG, "completed!!");
                                        Toast.makeText(FacebookShareActivity.this.getApplication(), R.string.fb_upload_completed, Toast.LENGTH_LONG).show();
                                    }
                                    progressDialog.dismiss();
                                    finish();
                                }
                            });

                    Bundle params = request.getParameters();
                    // The request's existing parameters are read, extended with a title and set
                    // back.
                    params.putString("title", "NinjaMe");
                    request.setParameters(params);

                    // executeAsync returns at once; the spinner shown next stays up until
                    // onCompleted dismisses it.
                    request.executeAsync();
                    progressDialog.show();
                    Toast.makeText(this, R.string.fb_upload_started, Toast.LENGTH_LONG).show();
                } else {
                    Log.e(TAG, "No valid video file path");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.fb_upload_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e(TAG, "no valid session, cannot upload video!!!");
        }
    }

    /**
     * Returns true only if the session reports every entry of PERMISSIONS. A null session or a
     * null permission list counts as missing.
     */
    private boolean sessionHasNecessaryPerms(Session session) {
        if (session != null && session.getPermissions() != null) {
            for (String requestedPerm : PERMISSIONS) {
                if (!session.getPermissions().contains(requestedPerm)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private List<String> getMissingPermissions(Session session) {
        // Starts from the full list and removes what the session already has, so a null session
        // yields the full list.
        List<String> missingPerms = new ArrayList<String>(PERMISSIONS);
        if (session != null && session.getPermissions() != null) {
            for (String requestedPerm : PERMISSIONS) {
                if (session.getPermissions().contains(requestedPerm)) {
                    missingPerms.remove(requestedPerm);
                }
            }
        }
        return missingPerms;
    }

    public void requestPermissions() {
        Session s = Session.getActiveSession();
        // Asking for more permissions needs an open session; otherwise the user only sees the
        // upload error toast.
        if (s != null && s.isOpened()) {
            try {
                s.requestNewPublishPermissions(new Session
                        .NewPermissionsRequest(this, Arrays.asList("publish_actions")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "cannot get active session???");
            Toast.makeText(this.getApplication(), R.string.fb_upload_error, Toast.LENGTH_LONG).show();
        }
    }

}
