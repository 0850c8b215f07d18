package hn.mayak.freeting;

public final class Manifest {
    /**
     * Holds permission name strings, each qualified by this app's package name.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="hn.mayak.freeting.permission.C2D_MESSAGE";
    }
}
