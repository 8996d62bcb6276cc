/*
 * Stand-in for the Facebook 3.x SDK's Session (sign-in), which can't ship beside the 4.x SDK.
 * There is no Facebook server here: a session opens at once with the permissions it asks for,
 * and reports each state to its callbacks.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in with no login screen or server: openForPublish drives its callbacks through OPENING and
 * then OPENED at once, and the permissions granted are just the ones asked for.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions = new ArrayList<>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = new ArrayList<>(permissions);
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = new ArrayList<>(permissions);
        }

        /**
         * The request code is ignored here, unlike the Facebook SDK, which starts its login
         * activity with it.
         */
        public NewPermissionsRequest setRequestCode(int requestCode) {
            return this;
        }
    }

    private static Session sActiveSession;
    private final List<StatusCallback> mCallbacks = new ArrayList<>();
    private final List<String> mPermissions = new ArrayList<>();
    private SessionState mState = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void openForPublish(OpenRequest request) {
        addCallback(request.mCallback);
        setState(SessionState.OPENING);
        mPermissions.addAll(request.mPermissions);
        setState(SessionState.OPENED);
    }

    /**
     * Grants every permission at once and reports OPENED_TOKEN_UPDATED right away, where the
     * Facebook SDK first asks the user in a login activity.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        for (String permission : request.mPermissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** @return false: no sign-in screen of this stand-in waits for a result */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public SessionState getState() {
        return mState;
    }

    public List<String> getPermissions() {
        return mPermissions;
    }

    private void setState(SessionState state) {
        mState = state;
        for (StatusCallback callback : new ArrayList<>(mCallbacks)) {
            callback.call(this, state, null);
        }
    }
}
