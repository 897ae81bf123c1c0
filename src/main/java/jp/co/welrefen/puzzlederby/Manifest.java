/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package jp.co.welrefen.puzzlederby;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.co.welrefen.puzzlederby.permission.C2D_MESSAGE";
    }
}
