/*
 * Has the same method names as android.util.Log but discards every message, so callers of this
 * class log nothing.
 */
package com.velvavan.ninjame.util;

public class Log {
    static public void d(String tag, String msg) {
    }
    static public void i(String tag, String msg) {
    }
    static public void e(String tag, String msg) {
    }
    static public void v(String tag, String msg) {
    }
    static public void w(String tag, String msg) {
    }
}
