/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.weltaria.hotpano;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.weltaria.hotpano.permission.MAPS_RECEIVE";
    }
}
