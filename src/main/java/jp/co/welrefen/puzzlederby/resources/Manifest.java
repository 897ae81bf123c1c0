/*
 * Holds the same permission name as the puzzlederby Manifest.
 */
package jp.co.welrefen.puzzlederby.resources;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="jp.co.welrefen.puzzlederby.permission.C2D_MESSAGE";
    }
}
