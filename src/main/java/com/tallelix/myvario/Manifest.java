/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.tallelix.myvario;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tallelix.myvario.permission.C2D_MESSAGE";
    }
}
