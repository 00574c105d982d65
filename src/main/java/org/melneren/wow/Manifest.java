/*
 * Holds the app's permission names as string constants, grouped in a nested permission class so
 * code can refer to them by field.
 */
package org.melneren.wow;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE=
                "android.permission.BAIDU_LOCATION_SERVICE";
        public static final String LOGIN=
                "org.melneren.wow.permission.LOGIN";
        public static final String wow=
                "getui.permission.GetuiService.org.melneren.wow";
    }
}
