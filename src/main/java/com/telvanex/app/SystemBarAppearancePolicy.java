/*
 * Two stateless checks: a strict colour format, and whether the platform still lets the app colour
 * its bars.
 */
package com.telvanex.app;

/** The rules setSystemBarAppearance checks before it colours the bars. */
final class SystemBarAppearancePolicy {
    /** Only "#RRGGBB": Color.parseColor would also take names and an alpha channel. */
    static boolean validColor(String color) {
        return color != null && color.matches("#[0-9A-Fa-f]{6}");
    }

    /**
     * Returns false on 35 with target 35 unless opted out, and on 36 with target 36 regardless.
     * Below 35 on either side it is always true.
     */
    static boolean canColor(int sdkInt, int targetSdk, boolean optedOut) {
        // Android 16 ignores the opt-out for apps that target it.
        if (sdkInt >= 36 && targetSdk >= 36) {
            return false;
        }
        // Android 15 enforces edge-to-edge for apps that target it, unless the theme opts out.
        return sdkInt < 35 || targetSdk < 35 || optedOut;
    }
}
