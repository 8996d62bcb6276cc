/*
 * Shows a message as a long-duration toast on the given context.
 */
package com.velvavan.ninjame.util;

import android.content.Context;
import android.widget.Toast;

public class MessageUtil {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
