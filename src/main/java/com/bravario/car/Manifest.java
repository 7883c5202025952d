package com.bravario.car;

public final class Manifest {
    public static final class permission {
        /**
         * Custom permission name, prefixed with the app package com.bravario.car.
         */
        public static final String JPUSH_MESSAGE="com.bravario.car.permission.JPUSH_MESSAGE";
    }
}
