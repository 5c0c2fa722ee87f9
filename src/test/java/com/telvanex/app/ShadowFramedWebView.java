/*
 * Under Robolectric, lets the WebView take its laid-out size: setFrame is redirected to View's own
 * implementation, so measure and layout give it real bounds.
 */
package com.telvanex.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test shadow of the platform: the WebView keeps View's own frame. The real WebView hands its frame
 * to a provider that Robolectric lacks, so it would stay 0x0.
 */
@Implements(WebView.class)
public class ShadowFramedWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct calls View.setFrame itself and bypasses this shadow, so the call cannot loop
        // back here.
        return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
    }

    /**
     * Declares View's setFrame for the reflector; its name and parameters must match View's
     * method.
     */
    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
