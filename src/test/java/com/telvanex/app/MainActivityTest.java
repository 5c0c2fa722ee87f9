/*
 * Drives MainActivity under Robolectric from end to end. A Page stands in for the page's bridge
 * handler: it posts plugin calls as JSON messages and records every answer by callback id, and
 * helpers idle all loopers so the asynchronous calls finish. Each test checks window state, the
 * canvas's padding and background, and the plugin's answers after calls, page starts, renderer
 * loss and lifecycle changes.
 */
package com.telvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls the plugin the way the page does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowFramedWebView.class})
public class MainActivityTest {
    // Opaque form of #336699, the colour the tests pass; the window reports it after
    // setSystemBarAppearance.
    private static final int COLOR = 0xFF336699;
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private Window window;
    private Page page;

    /** The page's side of the bridge: every answer it would get, resolved, rejected or an event. */
    static class Page extends MessageHandler {
        /**
         * Every answer in arrival order. A listener's events share its callback id, so one id can
         * collect many answers.
         */
        final List<JSObject> answers = new ArrayList<>();
        /**
         * Numbers the callback ids so each post gets a fresh one.
         */
        private int calls;

        Page(Bridge bridge) {
            // Takes the place of the bridge's handler as the WebView's "androidBridge" interface.
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult data, PluginResult error) {
            try {
                JSObject answer = new JSObject().put("id", call.getCallbackId());
                // An error wins over data, and a call with neither is recorded as an empty result.
                PluginResult result = error != null ? error : data != null ? data : new PluginResult();
                // The result's JSON sits under "data" or "error" next to the id, which the helpers
                // below read.
                answer.put(error == null ? "data" : "error", new JSObject(result.toString()));
                answers.add(answer);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            // The normal reply path still runs after recording.
            super.sendResponseMessage(call, data, error);
        }

        String post(String method, String options) {
            // The id is the method name plus the counter, as in enter3.
            String id = method + ++calls;
            // options is pasted in verbatim, so it must already be JSON; the message enters
            // through the same postMessage the page's script calls.
            postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ImmersiveMode\","
                    + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
            return id;
        }

        List<JSObject> answersTo(String id) {
            // Filters the answers by id and keeps their order.
            List<JSObject> to = new ArrayList<>();
            for (JSObject answer : answers) {
                if (id.equals(answer.getString("id"))) {
                    to.add(answer);
                }
            }
            return to;
        }
    }

    @Before
    public void start() {
        // A current WebView package is set on ShadowWebView before the activity is built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Created but not yet shown, so a test can listen before the first layout.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        bridge = controller.get().getBridge();
        window = controller.get().getWindow();
        // Built once the bridge exists, so every later message in a test goes through the
        // recording handler.
        page = new Page(bridge);
    }

    private void show() {
        // Making the activity visible triggers the first layout and inset pass, which is why
        // listeners can be attached before it.
        controller.visible();
        idle();
    }

    private static void idle() {
        // A task on one looper can post to another, so all loopers are drained over three rounds.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Calls a plugin method as the page does and returns its one answer. */
    private JSObject call(String method, String options) {
        String id = page.post(method, options);
        idle();
        List<JSObject> answers = page.answersTo(id);
        // A second answer would mean a duplicate reply; listeners are read through answersTo
        // instead.
        assertEquals(method + " answers once", 1, answers.size());
        return answers.get(0);
    }

    private JSObject resolved(String method, String options) throws JSONException {
        JSObject answer = call(method, options);
        // The message names the answer, so a rejection shows its error.
        assertFalse(method + ": " + answer, answer.has("error"));
        return answer.getJSObject("data");
    }

    private View canvas() {
        return controller.get().findViewById(R.id.edgeToEdgeLayout);
    }

    private boolean barsVisible() {
        // Robolectric's root insets have no bar sources, so the bars' requested visibility is read.
        int bars = WindowInsets.Type.systemBars();
        // Every system-bar bit must be requested visible, so one hidden bar counts as not visible.
        return (window.getInsetsController().getRequestedVisibleTypes() & bars) == bars;
    }

    private static int background(View view) {
        // The cast expects the appearance to paint a plain colour drawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void startsWithThePluginLoadedAroundTheWebView() {
        Object plugin = bridge.getPlugin("ImmersiveMode").getInstance();
        assertTrue(plugin instanceof ImmersiveModePlugin);
        WebView webView = bridge.getWebView();
        // The web view sits directly inside the edge-to-edge canvas.
        assertSame(canvas(), webView.getParent());
        assertTrue(webView.getParent() instanceof EdgeToEdgeLayout);
        // load() watches the layout: a page listening from the start hears the first one.
        String listener = page.post("addListener", "{\"eventName\":\"insetsChanged\"}");
        show();
        // The listener's id collects exactly one answer after the first show.
        assertEquals(1, page.answersTo(listener).size());
    }

    @Test
    public void setSystemBarAppearanceColoursBarsAndCanvasOrRejectsABadColour() throws JSONException {
        show();
        resolved("setSystemBarAppearance", "{\"color\":\"#336699\",\"dark\":true}");
        // The colour reaches both bars, the decor view and the canvas.
        assertEquals(COLOR, window.getStatusBarColor());
        assertEquals(COLOR, window.getNavigationBarColor());
        assertEquals(COLOR, background(window.getDecorView()));
        assertEquals(COLOR, background(canvas()));
        // A dark appearance turns the light-status-bar appearance off.
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());

        JSObject answer = call("setSystemBarAppearance", "{\"color\":\"blue\",\"dark\":true}");
        // A named colour is rejected with INVALID_APPEARANCE, and the earlier colour stays.
        assertEquals("INVALID_APPEARANCE", answer.getJSObject("error").getString("code"));
        assertEquals(COLOR, window.getStatusBarColor());
    }

    @Test
    public void enableEdgeToEdgeLaysTheWindowUnderTransparentBars() throws JSONException {
        show();
        assertTrue(resolved("enableEdgeToEdge", "{}").getBool("edgeToEdge"));
        // Edge-to-edge stops the decor from fitting system windows and clears both bar colours to
        // transparent.
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
    }

    @Test
    public void enterHidesTheBarsAndExitKeepsEdgeToEdge() throws JSONException {
        show();
        resolved("enableEdgeToEdge", "{}");
        JSObject entered = resolved("enter", "{}");
        assertTrue(entered.getBool("immersive"));
        // Entering reports the stable measurement, while getInsets reports the remaining one.
        assertEquals("stable", entered.getString("measurement"));
        assertFalse(barsVisible());

        JSObject exited = resolved("exit", "{}");
        assertFalse(exited.getBool("immersive"));
        assertTrue(exited.getBool("edgeToEdge"));
        assertTrue(barsVisible());
    }

    @Test
    public void getInsetsReportsTheRemainingInsets() throws JSONException {
        show();
        JSObject insets = resolved("getInsets", "{}");
        // Only the keys' presence is checked, not their values.
        for (String key : new String[] {"top", "left", "right", "bottom", "immersive", "edgeToEdge"}) {
            assertTrue(key, insets.has(key));
        }
        assertEquals("remaining", insets.getString("measurement"));
    }

    @Test
    public void insetsChangedTellsTheListeningPageOfImmersiveMode() throws JSONException {
        show();
        String listener = page.post("addListener", "{\"eventName\":\"insetsChanged\"}");
        resolved("enter", "{}");
        List<JSObject> events = page.answersTo(listener);
        // The last event after enter carries immersive true; earlier events may come from the
        // first layout.
        assertTrue(events.get(events.size() - 1).getJSObject("data").getBool("immersive"));
    }

    @Test
    public void edgeToEdgePaddingKeepsTheWebViewClearOfTheSidesAndTheKeyboard() throws JSONException {
        show();
        // Left, top, right and bottom are 30, 40, 20 and 50, both as current and as ignoring
        // visibility, plus a 300 px keyboard.
        Insets bars = Insets.of(30, 40, 20, 50);
        WindowInsets insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
                .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars(), bars)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build().toWindowInsets();
        resolved("enableEdgeToEdge", "{}");
        // Dispatched by hand after the call, so the padding reflects these insets rather than
        // Robolectric's.
        canvas().dispatchApplyWindowInsets(insets);
        // The sides come from the bars, the top is 0, and the bottom comes from the keyboard
        // rather than the 50 px bar.
        assertEquals(List.of(30, 0, 20, 300), padding());
        resolved("enter", "{}");
        canvas().dispatchApplyWindowInsets(insets);
        // Immersive drops the sides to 0 while the keyboard still lifts the bottom.
        assertEquals(List.of(0, 0, 0, 300), padding());
        bridge.getWebViewClient().onPageStarted(bridge.getWebView(), bridge.getLocalUrl(), null);
        // A new page is expected to clear every side, the keyboard's included.
        assertEquals(List.of(0, 0, 0, 0), padding());
    }

    private List<Integer> padding() {
        View canvas = canvas();
        return List.of(canvas.getPaddingLeft(), canvas.getPaddingTop(), canvas.getPaddingRight(), canvas.getPaddingBottom());
    }

    // The window fits system windows again, shows its bars, keeps the given status colour and
    // reports neither mode.
    private void assertFittedAgain(int statusBarColor) throws JSONException {
        assertTrue(window.decorFitsSystemWindows());
        assertTrue(barsVisible());
        assertEquals(statusBarColor, window.getStatusBarColor());
        JSObject insets = resolved("getInsets", "{}");
        assertFalse(insets.getBool("edgeToEdge"));
        assertFalse(insets.getBool("immersive"));
    }

    @Test
    public void aNewPagePutsTheWindowBack() throws JSONException {
        show();
        // The colour before any plugin call, which a new page must bring back.
        int before = window.getStatusBarColor();
        resolved("enableEdgeToEdge", "{}");
        resolved("enter", "{}");
        bridge.getWebViewClient().onPageStarted(bridge.getWebView(), bridge.getLocalUrl(), null);
        idle();
        assertFittedAgain(before);
    }

    @Test
    public void aLostRendererPutsTheWindowBackAndForgetsTheAppearance() throws JSONException {
        show();
        resolved("setSystemBarAppearance", "{\"color\":\"#336699\",\"dark\":true}");
        resolved("enableEdgeToEdge", "{}");
        resolved("enter", "{}");
        // The bridge's client passes on the listener's false.
        assertFalse(bridge.getWebViewClient().onRenderProcessGone(bridge.getWebView(), null));
        idle();
        // The window is fitted again but keeps the appearance colour.
        assertFittedAgain(COLOR);

        // A colour set directly survives pause and resume, so the appearance is no longer
        // reapplied after renderer loss.
        window.setStatusBarColor(Color.RED);
        controller.pause().resume();
        idle();
        assertEquals(Color.RED, window.getStatusBarColor());
    }

    @Test
    public void pauseAndResumeKeepImmersiveModeAndDestroyPutsTheWindowBack() throws JSONException {
        show();
        resolved("setSystemBarAppearance", "{\"color\":\"#336699\",\"dark\":true}");
        resolved("enter", "{}");
        // Immersive mode and the colour both survive pause and resume, unlike after renderer loss.
        controller.pause().resume();
        idle();
        assertFalse(barsVisible());
        assertEquals(COLOR, window.getStatusBarColor());

        // Destroying the activity fits the window again and shows the bars.
        controller.pause().stop().destroy();
        idle();
        assertTrue(window.decorFitsSystemWindows());
        assertTrue(barsVisible());
    }
}
