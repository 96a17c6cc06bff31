/*
 * Declares one permission name as a compile-time string constant.
 */
package com.intel.inde.mp.samples.unity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralravia.colarmix.permission.C2D_MESSAGE";
    }
}
