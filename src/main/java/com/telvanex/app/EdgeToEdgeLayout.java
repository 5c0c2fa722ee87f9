/*
 * Pads the web view's parent from window insets while edge-to-edge is on. setPresentation records
 * the mode and asks for insets again, and the insets listener turns the new insets into padding.
 * Outside edge-to-edge the listener leaves the padding alone.
 */
package com.telvanex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * The web view's parent: the canvas whose background BarAppearance paints and whose padding
 * positions the web view.
 */
public class EdgeToEdgeLayout extends FrameLayout {
    /**
     * System bars plus the display cutout, read while ignoring visibility, so hidden bars still
     * report their size.
     */
    static final int SYSTEM_SAFE_AREA = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
    private boolean edgeToEdge;
    private boolean immersive;

    public EdgeToEdgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> {
            // The web view lies where readInsets reports it in verified edge-to-edge mode: top 0,
            // the sides at the safe insets (0 when immersive), the bottom above the keyboard.
            if (edgeToEdge) {
                Insets safe = insets.getInsetsIgnoringVisibility(SYSTEM_SAFE_AREA);
                setPadding(immersive ? 0 : safe.left, 0, immersive ? 0 : safe.right,
                        insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            }
            // The insets are passed on unconsumed, so the web view still receives them.
            return insets;
        });
    }

    void setPresentation(boolean edgeToEdge, boolean immersive) {
        // Leaving edge-to-edge drops the padding set here; the fitted handling takes over on the
        // next layout.
        if (this.edgeToEdge && !edgeToEdge) {
            setPadding(0, 0, 0, 0);
        }
        this.edgeToEdge = edgeToEdge;
        this.immersive = immersive;
        // Reruns the listener, so the new flags take effect without waiting for the insets
        // themselves to change.
        ViewCompat.requestApplyInsets(this);
    }
}
