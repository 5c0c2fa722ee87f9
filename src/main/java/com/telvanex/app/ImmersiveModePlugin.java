/*
 * Lets the web page switch the Android window between its normal fitted layout, an edge-to-edge
 * layout and an immersive mode with hidden system bars, and choose the bar colors and icon styles.
 * Two WindowState snapshots hold the chrome to return to: fittedState is set while edge-to-edge is
 * on and normalState while immersive is on, and fittedState, when set, always holds the window as
 * it was before either mode began. Bar colors go through BarAppearance, which paints the bars and
 * the backgrounds of the decor view and the web view's parent as one
 * SystemBarAppearanceTransaction. A global layout listener reports the web view's safe-area insets
 * to JavaScript as insetsChanged events, and all window work runs on the UI thread.
 */
package com.telvanex.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ImmersiveMode")
public class ImmersiveModePlugin extends Plugin {
    /**
     * Kept in a field so handleOnDestroy can remove the same listener instance that load
     * registered; every global layout pass calls publishInsets.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::publishInsets;
    /**
     * Chrome captured when immersive mode was entered; non-null while immersive is active, and
     * readInsets reports that as overlay mode.
     */
    private WindowState normalState;
    /**
     * Chrome to restore when edge-to-edge ends; non-null while edge-to-edge is on. When immersive
     * was entered first this is the same object as normalState, so it predates both modes.
     */
    private WindowState fittedState;
    /**
     * Last appearance that applied without an exception, paired with the window it was applied to;
     * reapplyAppearance uses it only on that same window.
     */
    private BarAppearance desiredAppearance;
    private Window appearanceWindow;
    /**
     * Decor view the layout listener is registered on; layout passes of any other decor view are
     * ignored.
     */
    private View observedDecor;
    /**
     * JSON text of the last insetsChanged payload, used to skip duplicate events; cleared on reset
     * so the next layout pass always publishes.
     */
    private String lastInsets;

    /**
     * Arguments are checked on the calling thread, the activity and window are captured, and the
     * change runs later on the UI thread only if that same window is still current. The appearance
     * is remembered only after it applied without an exception, so later refreshes never repeat a
     * failed one.
     */
    @PluginMethod
    public void setSystemBarAppearance(PluginCall call) {
        String color = call.getString("color");
        Boolean dark = call.getBoolean("dark");
        // An omitted navigationColor or navigationDark falls back to color and dark, so passing
        // only color and dark styles both bars alike.
        String navigationColor = call.getString("navigationColor", color);
        Boolean navigationDark = call.getBoolean("navigationDark", dark);
        // The booleans are boxed so a missing value arrives as null and is rejected here; the
        // colors are parsed with Color.parseColor only after validColor has accepted them.
        if (!SystemBarAppearancePolicy.validColor(color) || dark == null
                || !SystemBarAppearancePolicy.validColor(navigationColor) || navigationDark == null) {
            call.reject("Expected system bar colors #RRGGBB and boolean icon styles", "INVALID_APPEARANCE");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity unavailable", "UNAVAILABLE");
            return;
        }

        // Captured now so the UI-thread task can tell whether the activity or its window was
        // replaced in between.
        Window window = activity.getWindow();
        activity.runOnUiThread(() -> {
            if (!isCurrentWindow(activity, window)) {
                call.reject("Activity changed", "UNAVAILABLE");
                return;
            }
            // Rejected when SystemBarAppearancePolicy reports that opaque bar colors are not
            // allowed for this SDK, target SDK and opt-out.
            if (!canSetOpaqueBars(window)) {
                call.reject("This window requires edge-to-edge surface drawing", "UNSUPPORTED_LAYOUT");
                return;
            }
            try {
                BarAppearance appearance = new BarAppearance(Color.parseColor(color), dark,
                        Color.parseColor(navigationColor), navigationDark);
                // The edge-to-edge flag selects how BarTarget paints: a transparent status bar
                // over the painted canvas while edge-to-edge is on, the requested colors
                // otherwise.
                appearance.apply(window, webViewParent(), fittedState != null);
                appearanceWindow = window;
                desiredAppearance = appearance;
                call.resolve();
            } catch (RuntimeException e) {
                call.reject("System bar appearance failed", "APPEARANCE_FAILED", e);
            }
        });
    }

    /**
     * True only if the plugin still points at the same live activity and that activity still has
     * the same window; posted tasks use this to drop work meant for a replaced window.
     */
    private boolean isCurrentWindow(Activity activity, Window window) {
        return getActivity() == activity && !activity.isFinishing() && !activity.isDestroyed()
                && activity.getWindow() == window;
    }

    /**
     * Asks SystemBarAppearancePolicy whether opaque bar colors are allowed, from the device SDK,
     * the app's target SDK and, on API 35 and later, the theme's windowOptOutEdgeToEdgeEnforcement
     * attribute.
     */
    private boolean canSetOpaqueBars(Window window) {
        boolean optedOut = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            TypedValue value = new TypedValue();
            Resources.Theme theme = window.getContext().getTheme();
            // The opt-out counts only if the attribute resolves and its data is nonzero, which is
            // how a true boolean attribute is encoded.
            optedOut = theme.resolveAttribute(android.R.attr.windowOptOutEdgeToEdgeEnforcement, value, true)
                    && value.data != 0;
        }
        int targetSdk = window.getContext().getApplicationInfo().targetSdkVersion;
        return SystemBarAppearancePolicy.canColor(Build.VERSION.SDK_INT, targetSdk, optedOut);
    }

    /**
     * A remembered appearance wins when it belongs to this window and opaque bars are allowed.
     * Otherwise, while edge-to-edge is on, the bars and canvases take the splash background color
     * with dark false on both bars; in the fitted layout with no usable appearance nothing
     * changes.
     */
    private void reapplyAppearance(Window window) {
        if (appearanceWindow == window && desiredAppearance != null && canSetOpaqueBars(window)) {
            desiredAppearance.apply(window, webViewParent(), fittedState != null);
        } else if (fittedState != null) {
            int background = getActivity().getColor(R.color.splashBackground);
            BarAppearance splashAppearance = new BarAppearance(background, false, background, false);
            splashAppearance.apply(window, webViewParent(), true);
        }
    }

    /**
     * Resolves with insets measured as verified edge-to-edge; any failure is rolled back inside
     * enableDocumentEdgeToEdge before the call is rejected.
     */
    @PluginMethod
    public void enableEdgeToEdge(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            try {
                enableDocumentEdgeToEdge(window);
                call.resolve(readInsets(false, true));
            } catch (RuntimeException e) {
                call.reject("Edge-to-edge could not be enabled", "EDGE_TO_EDGE_FAILED", e);
            }
        });
    }

    /**
     * A second call while edge-to-edge is on does nothing. The new snapshot records decor fitting
     * as true only when immersive is off, since immersive has already stopped the decor from
     * fitting; if immersive is on, its older snapshot becomes fittedState so the baseline predates
     * both modes.
     */
    private void enableDocumentEdgeToEdge(Window window) {
        if (fittedState != null) {
            return;
        }
        WindowState state = new WindowState(window, webViewParent(), normalState == null);
        fittedState = normalState == null ? state : normalState;
        // On failure fittedState is cleared first, the window is rolled back to the snapshot just
        // taken, and immersive is re-applied if it was on. A rollback error is attached to the
        // original as suppressed, and the original is rethrown.
        try {
            applyEdgeToEdge(window);
        } catch (RuntimeException failure) {
            fittedState = null;
            try {
                edgeLayout().setPresentation(false, false);
                state.restore(window);
                if (normalState != null) {
                    applyImmersive(window);
                }
            } catch (RuntimeException rollback) {
                failure.addSuppressed(rollback);
            }
            throw failure;
        }
    }

    /**
     * Returns the window to its state before edge-to-edge or immersive began, preferring
     * fittedState because, when set, it is the earlier snapshot. The fields are cleared only after
     * the restore succeeds; a failure is only logged and leaves them in place.
     */
    void resetDocumentPresentation() {
        if (fittedState == null && normalState == null) {
            return;
        }
        Window window = getActivity().getWindow();
        WindowState baseline = fittedState != null ? fittedState : normalState;
        try {
            edgeLayout().setPresentation(false, false);
            baseline.restore(window);
            fittedState = null;
            normalState = null;
            lastInsets = null;
            // With fittedState now null, only a remembered appearance can be re-applied, in the
            // fitted style; the splash fallback cannot run.
            reapplyAppearance(window);
        } catch (RuntimeException failure) {
            Log.e("ImmersiveMode", "Failed to reset document presentation", failure);
        }
    }

    /**
     * Unlike resetDocumentPresentation, this clears every field even when the reset failed and was
     * only logged. The reset runs while the appearance is still remembered, so those colors are
     * first re-applied to the fitted window.
     */
    void detachRenderer() {
        resetDocumentPresentation();
        desiredAppearance = null;
        appearanceWindow = null;
        fittedState = null;
        normalState = null;
    }

    /**
     * Looked up in the current activity on each call, so a recreated activity's layout is the one
     * used.
     */
    private EdgeToEdgeLayout edgeLayout() {
        return getActivity().findViewById(R.id.edgeToEdgeLayout);
    }

    /**
     * Lays the window out to its edges, tells EdgeToEdgeLayout it is edge-to-edge and whether
     * immersive is also on, then re-paints the bars; every caller has fittedState set, so they
     * take the edge-to-edge style.
     */
    private void applyEdgeToEdge(Window window) {
        layoutAtWindowEdges(window);
        edgeLayout().setPresentation(true, normalState != null);
        reapplyAppearance(window);
    }

    /**
     * The web view's parent is the canvas whose background and padding this plugin manages; a
     * missing web view or non-View parent throws IllegalStateException, which callers turn into a
     * rejection or rollback.
     */
    private View webViewParent() {
        View webView = getBridge().getWebView();
        if (webView == null || !(webView.getParent() instanceof View)) {
            throw new IllegalStateException("WebView canvas unavailable");
        }
        return (View) webView.getParent();
    }

    /**
     * Posting to the decor view runs the refresh after the current resume or configuration work,
     * and the captured window is checked again when it runs. Errors are logged because no call is
     * waiting for the result.
     */
    private void scheduleAppearanceRefresh() {
        Activity activity = getActivity();
        Window window = activity.getWindow();
        window.getDecorView().post(() -> {
            if (!isCurrentWindow(activity, window)) {
                return;
            }
            try {
                reapplyAppearance(window);
            } catch (RuntimeException e) {
                Log.e("ImmersiveMode", "Appearance refresh failed; rollback attempted", e);
            }
        });
    }

    /**
     * Requesting an insets pass right after registering makes the first layout publish initial
     * insets.
     */
    @Override
    public void load() {
        getActivity().runOnUiThread(() -> {
            observedDecor = getActivity().getWindow().getDecorView();
            observedDecor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            ViewCompat.requestApplyInsets(observedDecor);
        });
    }

    /**
     * The first call snapshots the window, recording decor fitting as true only when edge-to-edge
     * is off; repeated calls keep that first snapshot. On failure the snapshot is restored and
     * cleared and edge-to-edge is re-laid out if on, with rollback errors added as suppressed.
     */
    @PluginMethod
    public void enter(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                if (normalState == null) {
                    normalState = new WindowState(window, webViewParent(), fittedState == null);
                }
                applyImmersive(window);
                // Immersive insets are reported as stable measurements, taken with bar sizes that
                // ignore the hidden bars' visibility.
                call.resolve(readInsets(true));
            } catch (Exception error) {
                if (normalState != null) {
                    try {
                        normalState.restore(getActivity().getWindow());
                        normalState = null;
                        if (fittedState != null) {
                            applyEdgeToEdge(getActivity().getWindow());
                        }
                    } catch (Exception rollbackError) {
                        error.addSuppressed(rollbackError);
                    }
                }
                call.reject("enter immersive failed: " + error.getMessage());
            }
        });
    }

    /**
     * Restoring the snapshot also shows the bars; then edge-to-edge is re-laid out if still on, or
     * the remembered appearance is re-painted. When edge-to-edge was enabled after immersive, both
     * fields share one snapshot, so the restore returns to the fitted window and applyEdgeToEdge
     * redoes the edge layout.
     */
    @PluginMethod
    public void exit(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                if (normalState != null) {
                    normalState.restore(window);
                    normalState = null;
                }
                if (fittedState != null) {
                    applyEdgeToEdge(window);
                } else {
                    reapplyAppearance(window);
                }
                ViewCompat.requestApplyInsets(window.getDecorView());
                call.resolve(readInsets(false, fittedState != null));
            } catch (Exception e) {
                call.reject("exit immersive failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void getInsets(PluginCall call) {
        getActivity().runOnUiThread(() -> call.resolve(readInsets()));
    }

    /**
     * EdgeToEdgeLayout is marked immersive only when edge-to-edge is also on. A swipe shows the
     * hidden bars transiently, after which they hide again.
     */
    private void applyImmersive(Window window) {
        if (fittedState != null) {
            edgeLayout().setPresentation(true, true);
        }
        layoutAtWindowEdges(window);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        ViewCompat.requestApplyInsets(window.getDecorView());
    }

    /**
     * On API 28 and later content may extend into short-edge display cutouts; on all versions the
     * decor stops fitting system windows so content draws under the bars.
     */
    private static void layoutAtWindowEdges(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    private JSObject readInsets() {
        return readInsets(false);
    }

    private JSObject readInsets(boolean immersive) {
        return readInsets(immersive, false);
    }

    /**
     * Each side pairs a safe-area inset with the web view's offset from that decor edge, and
     * ImmersiveInsets.remaining turns the pair, with the display density and immersive flag, into
     * the value sent.
     */
    private JSObject readInsets(boolean immersive, boolean verifiedEdgeToEdge) {
        View decor = getActivity().getWindow().getDecorView();
        View webView = getBridge().getWebView();
        WindowInsetsCompat root = ViewCompat.getRootWindowInsets(decor);

        boolean overlayMode = normalState != null;
        Insets safe = Insets.NONE;
        if (root != null) {
            // While immersive or verified edge-to-edge, sizes are read ignoring visibility, since
            // hidden bars would otherwise report zero; otherwise only visible insets count.
            // Without root insets every safe side is zero.
            safe = overlayMode || verifiedEdgeToEdge
                    ? root.getInsetsIgnoringVisibility(EdgeToEdgeLayout.SYSTEM_SAFE_AREA)
                    : root.getInsets(EdgeToEdgeLayout.SYSTEM_SAFE_AREA);
        }

        int[] decorAt = new int[2];
        int[] webAt = new int[2];
        decor.getLocationInWindow(decorAt);
        webView.getLocationInWindow(webAt);

        // Example: a 1080x2400 decor at the window origin with the web view at (0, 63) sized
        // 1080x2211 gives top 63, bottom 2400 - 63 - 2211 = 126, left 0 and right 0.
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Offsets of the web view from the window edges.
        int right = (decorAt[0] + decor.getWidth()) - webAt[0] - webView.getWidth();
        int bottom = (decorAt[1] + decor.getHeight()) - webAt[1] - webView.getHeight();
        int left = webAt[0] - decorAt[0];
        int top = webAt[1] - decorAt[1];
        // For verified edge-to-edge the measured offsets are replaced: top is zero, left and right
        // are zero in immersive or the safe insets otherwise, and bottom is the keyboard's inset.
        if (verifiedEdgeToEdge) {
            left = overlayMode ? 0 : safe.left;
            right = overlayMode ? 0 : safe.right;
            bottom = root == null ? 0 : root.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            top = 0;
        }
        JSObject insets = new JSObject();
        insets.put("top", ImmersiveInsets.remaining(safe.top, top, density, immersive));
        insets.put("left", ImmersiveInsets.remaining(safe.left, left, density, immersive));
        insets.put("right", ImmersiveInsets.remaining(safe.right, right, density, immersive));
        insets.put("bottom", ImmersiveInsets.remaining(safe.bottom, bottom, density, immersive));
        // These two flags report plugin state, independent of how this particular call measured.
        insets.put("immersive", overlayMode);
        insets.put("edgeToEdge", fittedState != null);
        insets.put("measurement", immersive ? "stable" : "remaining");
        return insets;
    }

    /**
     * Drops the pass when the activity is going away, the window's decor is not the observed one,
     * the geometry is still settling or there are no root insets. In the plain fitted layout, with
     * SystemBars insetsHandling set to css on API 35 and later, canvas padding is corrected first.
     * Events go out only when the JSON text differs from the last one sent.
     */
    private void publishInsets() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || getBridge() == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null || window.getDecorView() != observedDecor) {
            return;
        }
        View decor = window.getDecorView();
        View webView = getBridge().getWebView();
        View canvas = webView != null && webView.getParent() instanceof View ? (View) webView.getParent() : null;
        if (!geometryReady(decor, webView, canvas)) {
            return;
        }
        WindowInsetsCompat root = ViewCompat.getRootWindowInsets(decor);
        if (root == null) {
            return;
        }
        // insetsHandling counts as css when the SystemBars configuration does not set it.
        boolean cssInset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && "css".equals(getBridge().getConfig()
                        .getPluginConfiguration("SystemBars")
                        .getString("insetsHandling", "css"));
        // A padding correction triggers another layout pass, which publishes the settled insets.
        if (fittedState == null && normalState == null && cssInset
                && reconcileFittedPadding(decor, webView, canvas, root)) {
            return;
        }
        JSObject next = readInsets();
        String signature = next.toString();
        if (!signature.equals(lastInsets)) {
            lastInsets = signature;
            notifyListeners("insetsChanged", next);
        }
    }

    /**
     * For each side a target padding comes from FittedSystemBarPadding.remaining, given the
     * current padding, the visible bar and cutout inset and the canvas's offset from the decor
     * edge; only the bottom is told whether the keyboard is visible. Returning false without
     * touching the view when every side already matches keeps the layout listener from looping.
     */
    static boolean reconcileFittedPadding(View decor, View webView, View canvas, WindowInsetsCompat root) {
        if (root == null || !geometryReady(decor, webView, canvas)) {
            return false;
        }
        Insets system = root.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        int[] decorAt = new int[2];
        int[] canvasAt = new int[2];
        decor.getLocationInWindow(decorAt);
        canvas.getLocationInWindow(canvasAt);
        boolean keyboardSpansDecor = root.isVisible(WindowInsetsCompat.Type.ime());
        int left = FittedSystemBarPadding.remaining(canvas.getPaddingLeft(), system.left,
                canvasAt[0] - decorAt[0], false);
        int top = FittedSystemBarPadding.remaining(canvas.getPaddingTop(), system.top,
                canvasAt[1] - decorAt[1], false);
        int right = FittedSystemBarPadding.remaining(canvas.getPaddingRight(), system.right,
                (decorAt[0] + decor.getWidth()) - canvasAt[0] - canvas.getWidth(), false);
        int bottom = FittedSystemBarPadding.remaining(canvas.getPaddingBottom(), system.bottom,
                (decorAt[1] + decor.getHeight()) - canvasAt[1] - canvas.getHeight(), keyboardSpansDecor);
        if (left == canvas.getPaddingLeft()
                && top == canvas.getPaddingTop()
                && right == canvas.getPaddingRight()
                && bottom == canvas.getPaddingBottom()) {
            return false;
        }
        // Relative padding maps start/end to left/right by layout direction.
        if (canvas.isPaddingRelative()) {
            // Example in RTL: computed left 0 and right 48 become start 48 and end 0, keeping the
            // physical sides.
            boolean rtl = canvas.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            canvas.setPaddingRelative(
                    rtl ? right : left, top, rtl ? left : right, bottom);
        } else {
            canvas.setPadding(left, top, right, bottom);
        }
        return true;
    }

    /**
     * True only when the web view's direct parent is the canvas, all three views are attached to
     * the decor's window, laid out, with no pending layout and a nonzero size, and the canvas sits
     * under the decor; positions read earlier could be stale.
     */
    static boolean geometryReady(View decor, View webView, View canvas) {
        if (decor == null || webView == null || canvas == null || webView.getParent() != canvas) {
            return false;
        }
        for (View view : new View[] { decor, webView, canvas }) {
            if (!ViewCompat.isAttachedToWindow(view) || !ViewCompat.isLaidOut(view)
                    || view.isLayoutRequested() || view.getWidth() <= 0 || view.getHeight() <= 0
                    || view.getWindowToken() == null
                    || !view.getWindowToken().equals(decor.getWindowToken())) {
                return false;
            }
        }
        // Reaching a non-View parent before the decor means the canvas is not inside this decor
        // view.
        for (View view = canvas; view != decor; view = (View) view.getParent()) {
            if (!(view.getParent() instanceof View)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Immersive is re-applied so the bars are hidden again after returning to the activity; insets
     * are re-requested and the appearance refreshed through a post.
     */
    @Override
    protected void handleOnResume() {
        if (normalState != null) {
            applyImmersive(getActivity().getWindow());
        }
        ViewCompat.requestApplyInsets(getActivity().getWindow().getDecorView());
        scheduleAppearanceRefresh();
    }

    /**
     * Same refresh as on resume, run after a configuration change delivered to the plugin.
     */
    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        if (normalState != null) {
            applyImmersive(getActivity().getWindow());
        }
        ViewCompat.requestApplyInsets(getActivity().getWindow().getDecorView());
        scheduleAppearanceRefresh();
    }

    /**
     * The listener is removed only while its observer is alive, since a dead observer throws on
     * removal. The appearance is forgotten before the reset, so the reset restores the original
     * chrome without re-applying those colors.
     */
    @Override
    protected void handleOnDestroy() {
        if (observedDecor != null && observedDecor.getViewTreeObserver().isAlive()) {
            observedDecor.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        observedDecor = null;
        desiredAppearance = null;
        appearanceWindow = null;
        resetDocumentPresentation();
    }

    /**
     * Immutable request for both bars. apply hands SystemBarAppearanceTransaction the status color
     * and icon style with three parts: the bars and the decor and canvas backgrounds, which are
     * painted the status color; the navigation values reach only BarTarget.
     */
    private static final class BarAppearance {
        final int color;
        final boolean dark;
        final int navigationColor;
        final boolean navigationDark;

        BarAppearance(int color, boolean dark, int navigationColor, boolean navigationDark) {
            this.color = color;
            this.dark = dark;
            this.navigationColor = navigationColor;
            this.navigationDark = navigationDark;
        }

        void apply(Window window, View canvas, boolean edgeToEdge) {
            SystemBarAppearanceTransaction.apply(color, dark,
                    new BarTarget(window, edgeToEdge, navigationColor, navigationDark),
                    new CanvasTarget(window.getDecorView()), new CanvasTarget(canvas));
        }
    }

    /**
     * Transaction part that paints a view's background a solid color; its snapshot returns a task
     * that puts the earlier background back.
     */
    static final class CanvasTarget implements SystemBarAppearanceTransaction.Part {
        private final View view;

        CanvasTarget(View view) {
            this.view = view;
        }

        @Override
        public Runnable snapshot() {
            // A mutated copy from the constant state is kept so later edits to the live drawable's
            // shared state do not change the snapshot; drawables without a constant state are kept
            // by reference, and a null background restores to null.
            Drawable original = view.getBackground();
            Drawable.ConstantState state = original == null ? null : original.getConstantState();
            Drawable copy = state == null ? original : state.newDrawable(view.getResources()).mutate();
            // Bounds, state and level are copied because a freshly created drawable starts with
            // defaults for them.
            if (copy != null && original != null) {
                copy.setBounds(original.getBounds());
                copy.setState(original.getState().clone());
                copy.setLevel(original.getLevel());
            }
            return () -> setBackgroundPreservingPadding(copy);
        }

        @Override
        public void apply(int color, boolean dark) {
            setBackgroundPreservingPadding(new ColorDrawable(color));
        }

        /**
         * setBackground may apply padding from the new drawable, so padding is read first and, if
         * any side or the relative flag changed, written back in a finally block that runs even
         * when setBackground throws; relative padding is restored through start and end.
         */
        private void setBackgroundPreservingPadding(Drawable background) {
            int left = view.getPaddingLeft();
            int top = view.getPaddingTop();
            int right = view.getPaddingRight();
            int bottom = view.getPaddingBottom();
            boolean relative = view.isPaddingRelative();
            int start = view.getPaddingStart();
            int end = view.getPaddingEnd();
            try {
                view.setBackground(background);
            } finally {
                if (view.getPaddingLeft() != left
                        || view.getPaddingTop() != top
                        || view.getPaddingRight() != right
                        || view.getPaddingBottom() != bottom
                        || view.isPaddingRelative() != relative) {
                    // A background drawable may carry its own padding; keep the view's padding.
                    if (relative) {
                        view.setPaddingRelative(start, top, end, bottom);
                    } else {
                        view.setPadding(left, top, right, bottom);
                    }
                }
            }
        }
    }

    private static final class BarTarget implements SystemBarAppearanceTransaction.Part {
        /**
         * Mask of the window flags that apply, snapshot and WindowState treat as the bar flags.
         */
        private static final int BAR_FLAGS = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        private static final int FITTED_BAR_FLAGS = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        private final Window window;
        private final boolean edgeToEdge;
        private final int navigationColor;
        private final boolean navigationDark;

        BarTarget(Window window, boolean edgeToEdge, int navigationColor, boolean navigationDark) {
            this.window = window;
            this.edgeToEdge = edgeToEdge;
            this.navigationColor = navigationColor;
            this.navigationDark = navigationDark;
        }

        @Override
        public Runnable snapshot() {
            // Records each value apply can change and returns a restorer that undoes them roughly
            // in reverse of apply's order; divider and contrast are restored only in edge-to-edge,
            // the only mode in which apply changes them. The 8 passed along equals the number of
            // restore steps.
            int flags = window.getAttributes().flags;
            int statusColor = window.getStatusBarColor();
            int navigationColor = window.getNavigationBarColor();
            int navigationDivider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? window.getNavigationBarDividerColor() : 0;
            boolean statusContrast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && window.isStatusBarContrastEnforced();
            boolean navigationContrast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && window.isNavigationBarContrastEnforced();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            boolean lightStatus = controller.isAppearanceLightStatusBars();
            boolean lightNavigation = controller.isAppearanceLightNavigationBars();
            return () -> SystemBarAppearanceTransaction.restore(new Runnable[] {
                    () -> controller.setAppearanceLightNavigationBars(lightNavigation),
                    () -> controller.setAppearanceLightStatusBars(lightStatus),
                    () -> window.setNavigationBarColor(navigationColor),
                    () -> window.setStatusBarColor(statusColor),
                    () -> { if (edgeToEdge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        window.setNavigationBarDividerColor(navigationDivider);
                    }},
                    () -> { if (edgeToEdge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        window.setStatusBarContrastEnforced(statusContrast);
                    }},
                    () -> { if (edgeToEdge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        window.setNavigationBarContrastEnforced(navigationContrast);
                    }},
                    () -> window.setFlags(flags, BAR_FLAGS)}, 8, null);
        }

        @Override
        public void apply(int color, boolean dark) {
            // This sets FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clears the translucent flags in the
            // mask. In fitted mode FLAG_TRANSLUCENT_NAVIGATION lies outside the mask and is left as
            // it was.
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    edgeToEdge ? BAR_FLAGS : FITTED_BAR_FLAGS);
            window.setStatusBarColor(edgeToEdge ? Color.TRANSPARENT : color);
            // Example: on API 25 with navigationDark false, edge-to-edge gives the fixed scrim
            // color and the fitted layout gives black; on API 30 they give transparent and
            // navigationColor.
            int systemNavigationScrim = Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && !navigationDark
                    ? 0x99000000 : Color.TRANSPARENT;
            int navigation = edgeToEdge ? systemNavigationScrim
                    : (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !navigationDark
                    ? Color.BLACK
                    : navigationColor);
            window.setNavigationBarColor(navigation);
            if (edgeToEdge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.setNavigationBarDividerColor(Color.TRANSPARENT);
            }
            if (edgeToEdge && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Turning off contrast enforcement stops the system from drawing its own scrim
                // behind the transparent bars.
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            // The light appearance is the negation of dark, so dark true selects the non-light
            // style, which draws light icons.
            controller.setAppearanceLightStatusBars(!dark);
            controller.setAppearanceLightNavigationBars(!navigationDark);
        }
    }

    /**
     * Snapshot of each piece of window chrome this plugin changes, plus the decor and canvas
     * backgrounds, taken before a mode starts; decorFits is supplied by the caller rather than
     * read from the window.
     */
    private static final class WindowState {
        private static final int LEGACY_LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        final boolean decorFits;
        final int barFlags;
        final Runnable restoreCanvas;
        final Window owner;
        final int statusBarColor;
        final int navigationBarColor;
        final int navigationBarDividerColor;
        final boolean statusBarContrast;
        final boolean navigationBarContrast;
        final boolean lightStatusBars;
        final boolean lightNavigationBars;
        final int behavior;
        final int legacyLayoutFlags;
        final int cutoutMode;

        WindowState(Window window, View canvas, boolean decorFits) {
            this.owner = window;
            this.decorFits = decorFits;
            // Only bits inside BarTarget's mask are kept, so restore leaves other window flags
            // alone.
            this.barFlags = window.getAttributes().flags & BarTarget.BAR_FLAGS;
            this.restoreCanvas = SystemBarAppearanceTransaction.snapshot(
                    new CanvasTarget(window.getDecorView()), new CanvasTarget(canvas));
            // Only the three legacy layout bits are kept; before API 30 restore puts them back
            // without touching other visibility bits.
            this.legacyLayoutFlags = window.getDecorView().getSystemUiVisibility()
                    & LEGACY_LAYOUT_FLAGS;
            this.cutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? window.getAttributes().layoutInDisplayCutoutMode : 0;
            this.statusBarColor = window.getStatusBarColor();
            this.navigationBarColor = window.getNavigationBarColor();
            this.navigationBarDividerColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? window.getNavigationBarDividerColor() : 0;
            this.statusBarContrast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && window.isStatusBarContrastEnforced();
            this.navigationBarContrast = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && window.isNavigationBarContrastEnforced();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            this.lightStatusBars = controller.isAppearanceLightStatusBars();
            this.lightNavigationBars = controller.isAppearanceLightNavigationBars();
            this.behavior = controller.getSystemBarsBehavior();
        }

        /**
         * Does nothing for a different window, such as one from a recreated activity. Backgrounds
         * are restored before the chrome, both through the transaction's restore with a count of
         * two.
         */
        void restore(Window window) {
            if (window != owner) {
                return;
            }
            Runnable restoreChrome = () -> {
                WindowCompat.setDecorFitsSystemWindows(window, decorFits);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.layoutInDisplayCutoutMode = cutoutMode;
                    window.setAttributes(attributes);
                    window.setNavigationBarDividerColor(navigationBarDividerColor);
                }
                window.setFlags(barFlags, BarTarget.BAR_FLAGS | BarTarget.FITTED_BAR_FLAGS);
                window.setStatusBarColor(statusBarColor);
                window.setNavigationBarColor(navigationBarColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.setStatusBarContrastEnforced(statusBarContrast);
                    window.setNavigationBarContrastEnforced(navigationBarContrast);
                }
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                controller.setAppearanceLightStatusBars(lightStatusBars);
                controller.setAppearanceLightNavigationBars(lightNavigationBars);
                controller.setSystemBarsBehavior(behavior);
                // The bars are shown on every restore, whatever their visibility was when the
                // snapshot was taken.
                controller.show(WindowInsetsCompat.Type.systemBars());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    View decor = window.getDecorView();
                    decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~LEGACY_LAYOUT_FLAGS)
                            | legacyLayoutFlags);
                }
                ViewCompat.requestApplyInsets(window.getDecorView());
            };
            SystemBarAppearanceTransaction.restore(new Runnable[] {restoreCanvas, restoreChrome}, 2, null);
        }
    }
}
