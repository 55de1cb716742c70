/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.selrorex.triccyx.relay;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selrorex.triccyx.relay.permission.C2D_MESSAGE";
    }
}
