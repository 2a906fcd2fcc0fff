/*
 * Custom permission name guarding the app's internal broadcasts on both ends.
 */
package ru.quarorel.dpsorder;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.quarorel.dpsorder.dobrynya.permission.C2D_MESSAGE";
    }
}
