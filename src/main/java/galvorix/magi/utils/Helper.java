/*
 * Static helpers for a null-safe equality test, a not-null message, the app's memory class in
 * bytes, and conversion between ASCII and full-width characters by a fixed code point offset.
 */
package galvorix.magi.utils;

import android.app.ActivityManager;
import android.content.Context;

public class Helper {

    public static String shouldntNull(String prop) {
        return prop + " should not be null!";
    }

    /**
     * Two nulls count as equal, and a null left side with a non-null right side is unequal;
     * otherwise lhs.equals decides.
     */
    public static boolean equals(Object lhs, Object rhs) {
        if (lhs == null) {
            return rhs == null;
        }
        return lhs.equals(rhs);
    }

    /**
     * get the memory class of the app in bytes
     */
    public static int getAvailabeMemory(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // The memory class is in megabytes, so 64 becomes 64 * 1024 * 1024 = 67108864.
        return am.getMemoryClass() * 1024 * 1024;
    }

    /**
     * This method 将半角转为全角
     */
    public static String halfWidthToFullWidth(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        char c[] = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ') {
                c[i] = '\u3000';
            }
            else if (c[i] > '\u0020' && c[i] <= '\u007e') {
                c[i] = (char) (c[i] + 65248);

            }
            else {
                c[i] = c[i];
            }
        }
        return new String(c);
    }

    /**
     * This method 将全角转为半角
     */
    public static String fullWidthToHalfWidth(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        char c[] = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            }
            else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 65248);
            }
            else {
                c[i] = c[i];
            }
        }
        return new String(c);
    }
}
