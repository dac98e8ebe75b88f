/*
 * Declares one permission name as a compile-time string constant for code to reference.
 */
package ch.melrenia.liveevent.rockthering;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ch.melrenia.liveevent.rockthering.permission.C2D_MESSAGE";
    }
}
