/*
 * Checked exception for this package, with no message or extra state.
 */
package com.velvavan.mpmovie;

import android.util.AndroidException;

public class MpMovieException extends AndroidException {
    public MpMovieException() {}
}
