/*
 * One stateless rule for a fitted window's bar padding.
 */
package com.telvanex.app;

final class FittedSystemBarPadding {
    /**
     * The padding that keeps the web view clear of one system bar while the window is fitted: the
     * bar's inset less the canvas's distance from that decor edge. While the keyboard covers the
     * decor's bottom the current padding stays, so the layout does not jump under the keyboard.
     */
    static int remaining(int currentPadding, int systemInset, int offsetFromDecorEdge, boolean keyboardSpansDecor) {
        if (keyboardSpansDecor) {
            return currentPadding;
        }
        // A 48 px bar with the canvas 30 px from that edge leaves 18 px, and a canvas further in
        // than the bar gives 0.
        return Math.max(0, systemInset - offsetFromDecorEdge);
    }
}
