/*
 * Holds the custom permission a sender needs to reach the main-screen broadcast receiver.
 */
package com.daltavan.scan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.daltavan.scan.permission.C2D_MESSAGE";
    }
}
