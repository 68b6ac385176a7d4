/*
 * Holds the app's package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.welvizo.hindisongs;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.welvizo.hindisongs.permission.C2D_MESSAGE";
    }
}
