/*
 * Stand-in for the Facebook 3.x SDK's session states; 3.x can't ship beside the 4.x SDK.
 */
package com.facebook;

public enum SessionState {
    CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }
}
