package com.ralsatix.coach;

public final class Manifest {
    public static final class permission {
        /**
         * Full permission name, prefixed with the app package com.ralsatix.coach.
         */
        public static final String JPUSH_MESSAGE = "com.ralsatix.coach.permission.JPUSH_MESSAGE";
    }
}
