/*
 * Holds the package's permission name as a string constant.
 */
package com.ralravia.colarmix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralravia.colarmix.permission.C2D_MESSAGE";
    }
}
