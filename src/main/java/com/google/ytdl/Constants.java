/*
 * Fixed values: app name, default keyword, upload playlist name and maximum keyword length.
 */
package com.google.ytdl;

public class Constants {

    public static final String APP_NAME = "ytd-android";

    public static final String DEFAULT_KEYWORD = "NinjaMe";

    public static final String UPLOAD_PLAYLIST = "NinjaMe";

    public static final int MAX_KEYWORD_LENGTH = 30;
}
