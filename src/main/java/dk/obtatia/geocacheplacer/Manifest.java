/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package dk.obtatia.geocacheplacer;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "dk.obtatia.geocacheplacer.permission.MAPS_RECEIVE";
    }
}
