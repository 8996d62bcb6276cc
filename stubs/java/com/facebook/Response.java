/*
 * Stand-in for the Facebook 3.x SDK's Response, which can't ship beside the 4.x SDK.
 */
package com.facebook;

public class Response {
    private final FacebookException mError;

    Response(FacebookException error) {
        mError = error;
    }

    /** null when the request succeeded */
    public FacebookException getError() {
        return mError;
    }
}
