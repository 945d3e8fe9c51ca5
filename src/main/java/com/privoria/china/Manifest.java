/*
 * Exposes one permission name string as a compile-time constant, grouped under a nested class.
 */
package com.privoria.china;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.privoria.china.permission.C2D_MESSAGE";
    }
}
