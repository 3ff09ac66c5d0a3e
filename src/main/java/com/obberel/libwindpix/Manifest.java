/*
 * Holds one permission name as a constant for other code to reference.
 */
package com.obberel.libwindpix;

public final class Manifest {
    public static final class permission {
        /**
         * As a compile-time constant, this value is copied into the code that uses it.
         */
        public static final java.lang.String vol="com.maxvalley.vol";
    }
}
