/*
 * Stand-in for the Facebook 3.x SDK's Request (the upload service), which can't ship beside the
 * 4.x SDK. There is no Facebook server here: a video upload reads the whole file off the main
 * thread, as sending it would, and completes on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final File mFile;
    private final Callback mCallback;
    private Bundle mParameters = new Bundle();

    private Request(File file, Callback callback) {
        mFile = file;
        mCallback = callback;
    }

    public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        Request request = new Request(file, callback);
        request.mParameters.putString("file", file.getName());
        return request;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                FacebookException error = null;
                try {
                    InputStream in = new FileInputStream(mFile);
                    try {
                        byte[] buffer = new byte[8192];
                        while (in.read(buffer) > 0) {
                            // the bytes would go to the server here
                        }
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    error = new FacebookException(e);
                }
                final Response response = new Response(error);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }
}
