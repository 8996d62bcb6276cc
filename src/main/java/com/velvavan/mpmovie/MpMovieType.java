/*
 * Integer result codes shared by the package: kSuccess is 0 and each error kind has its own
 * negative value.
 */
package com.velvavan.mpmovie;

public class MpMovieType {

    public static class MpResult {
        public static final int kSuccess = 0;
        public static final int kErrorOthers = -1;
        public static final int kErrorInvalidParam = -2;
        public static final int kErrorInvalidModel = -3;
        public static final int kErrorInvalidState = -4;
        public static final int kErrorIO = -6;
    }

}
