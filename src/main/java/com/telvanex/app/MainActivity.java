/*
 * Starts the Capacitor bridge with the immersive-mode plugin and hands the plugin two web view
 * events: each page start and each renderer loss.
 */
package com.telvanex.app;

import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge from the plugins registered so
        // far.
        registerPlugin(ImmersiveModePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void load() {
        super.load();
        // Runs once the bridge exists. A new document, or a page whose renderer is gone, starts
        // with the window's own presentation.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                immersiveMode().resetDocumentPresentation();
            }

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                immersiveMode().detachRenderer();
                // False leaves the renderer loss unhandled by this listener, and the test checks
                // that the bridge's client then answers false.
                return false;
            }
        });
    }

    private ImmersiveModePlugin immersiveMode() {
        // Looked up by its registered name on each call rather than held in a field.
        return (ImmersiveModePlugin) bridge.getPlugin("ImmersiveMode").getInstance();
    }
}
