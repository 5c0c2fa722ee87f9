/*
 * Unit tests for the stateless rules, run without Robolectric: colour format, the Android 15 and
 * 16 colouring limits, transaction rollback and restore order with their failure handling, and the
 * two inset calculations. A recording Part logs each snapshot, apply and undo, so the tests can
 * compare the exact call order.
 */
package com.telvanex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the plugin's jobs rest on, where the jobs under Robolectric don't reach them. */
public class SystemBarRulesTest {
    @Test
    public void onlyHashAndSixHexDigitsIsAColour() {
        assertTrue(SystemBarAppearancePolicy.validColor("#336699"));
        assertTrue(SystemBarAppearancePolicy.validColor("#abcDEF"));
        // Null, empty, three or eight hex digits, no hash, a name and a non-hex digit all fail.
        for (String color : new String[] {null, "", "#FFF", "#FF336699", "336699", "red", "#33669G"}) {
            assertFalse(color, SystemBarAppearancePolicy.validColor(color));
        }
    }

    @Test
    public void android15And16EnforceEdgeToEdgeForAppsTargetingThem() {
        // Each line varies the platform level, the target level and the opt-out. Only 35/35
        // without the opt-out and 36/36 even with it forbid colouring.
        assertTrue(SystemBarAppearancePolicy.canColor(34, 36, false));
        assertTrue(SystemBarAppearancePolicy.canColor(35, 34, false));
        assertFalse(SystemBarAppearancePolicy.canColor(35, 35, false));
        assertTrue(SystemBarAppearancePolicy.canColor(35, 35, true));
        assertTrue(SystemBarAppearancePolicy.canColor(36, 35, true));
        assertFalse(SystemBarAppearancePolicy.canColor(36, 36, true));
    }

    @Test
    public void aFailedApplyPutsBackThePartsAppliedSoFarAndKeepsTheFirstFailure() {
        List<String> log = new ArrayList<>();
        RuntimeException applyFailure = new RuntimeException("apply b");
        RuntimeException undoFailure = new RuntimeException("undo b");
        SystemBarAppearanceTransaction.Part a = part("a", log, null, null);
        // b fails in both apply and undo, so both failures meet in one exception.
        SystemBarAppearanceTransaction.Part b = part("b", log, applyFailure, undoFailure);
        SystemBarAppearanceTransaction.Part c = part("c", log, null, null);
        try {
            SystemBarAppearanceTransaction.apply(1, true, a, b, c);
            fail();
        } catch (RuntimeException thrown) {
            assertSame(applyFailure, thrown);
            // The apply failure is thrown with the undo failure suppressed on it.
            assertArrayEquals(new Throwable[] {undoFailure}, thrown.getSuppressed());
        }
        // All snapshots come first, c is never applied or undone, and b is undone before a.
        assertEquals(List.of("snapshot a", "snapshot b", "snapshot c", "apply a", "apply b", "undo b", "undo a"), log);
    }

    @Test
    public void restoreRunsEveryStepAndThrowsTheFirstStepFailure() {
        List<String> log = new ArrayList<>();
        RuntimeException first = new RuntimeException("first");
        RuntimeException second = new RuntimeException("second");
        // Two throwing steps, one plain step, and a fourth step that a count of 3 leaves out.
        Runnable[] steps = {() -> { log.add("1"); throw first; }, () -> { log.add("2"); throw second; },
                () -> log.add("3"), () -> log.add("not counted")};
        try {
            SystemBarAppearanceTransaction.restore(steps, 3, null);
            fail();
        } catch (RuntimeException thrown) {
            assertSame(first, thrown);
            assertArrayEquals(new Throwable[] {second}, thrown.getSuppressed());
        }
        // The third step still runs after both failures.
        assertEquals(List.of("1", "2", "3"), log);
    }

    private static SystemBarAppearanceTransaction.Part part(String name, List<String> log,
            RuntimeException applyFailure, RuntimeException undoFailure) {
        // Each snapshot is logged when taken, and its undo logs when run and may throw.
        return new SystemBarAppearanceTransaction.Part() {
            @Override
            public Runnable snapshot() {
                log.add("snapshot " + name);
                return () -> {
                    log.add("undo " + name);
                    if (undoFailure != null) {
                        throw undoFailure;
                    }
                };
            }

            @Override
            public void apply(int color, boolean dark) {
                log.add("apply " + name);
                if (applyFailure != null) {
                    throw applyFailure;
                }
            }
        };
    }

    @Test
    public void theWebViewOffsetCoversPartOfTheInsetExceptInImmersiveMode() {
        // (48 - 28) / 2 = 10 CSS px. An offset past the inset gives 0, and immersive ignores the
        // offset, so 48 / 2 = 24.
        assertEquals(10, ImmersiveInsets.remaining(48, 28, 2f, false));
        assertEquals(0, ImmersiveInsets.remaining(48, 60, 2f, false));
        assertEquals(24, ImmersiveInsets.remaining(48, 48, 2f, true));
    }

    @Test
    public void fittedPaddingClearsTheBarButHoldsStillUnderTheKeyboard() {
        // 48 - 30 = 18. An offset of 60 clamps to 0, and with the keyboard spanning the decor the
        // current 7 is kept.
        assertEquals(18, FittedSystemBarPadding.remaining(0, 48, 30, false));
        assertEquals(0, FittedSystemBarPadding.remaining(7, 48, 60, false));
        assertEquals(7, FittedSystemBarPadding.remaining(7, 48, 0, true));
    }
}
