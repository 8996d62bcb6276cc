package com.velvavan.ninjame;

public final class Manifest {
    /**
     * Custom permission name, built from the app's own package name.
     */
    public static final class permission {
        /**
         * Permission to receive remote notifications from Google Play
         * Services
         */
        public static final String C2D_MESSAGE="com.velvavan.ninjame.permission.C2D_MESSAGE";
    }
}
