package com.google.ytdl;

import com.google.api.services.youtube.YouTubeScopes;

public class Auth {
    /**
     * The OAuth scopes the app asks for: uploading videos to YouTube.
     */
    public static final String[] SCOPES = {YouTubeScopes.YOUTUBE_UPLOAD};
}
