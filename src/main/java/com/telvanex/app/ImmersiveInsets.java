/*
 * One stateless conversion from a device-pixel inset to the CSS pixels the page still has to
 * clear.
 */
package com.telvanex.app;

final class ImmersiveInsets {
    /**
     * The part of a safe-area inset, in CSS pixels, that the page still has to keep clear. The web
     * view's own offset from that edge already covers offsetPx of it. In immersive mode the whole
     * stable inset is reported, because the measured offsets predate the new layout.
     */
    static int remaining(int safeInsetPx, int offsetPx, float density, boolean immersive) {
        int px = immersive ? safeInsetPx : safeInsetPx - offsetPx;
        // Dividing by density gives CSS pixels: 48 px less a 28 px offset at density 2 is 10, and
        // a negative difference clamps to 0.
        return Math.max(0, Math.round(px / density));
    }
}
