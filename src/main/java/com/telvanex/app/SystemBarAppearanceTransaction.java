/*
 * Applies one colour and darkness to several parts with rollback. Snapshots of every part are
 * taken first and kept last-part-first, and a failing apply undoes the failing part and every
 * earlier one before rethrowing. snapshot bundles the same undo steps for a caller to run later,
 * and restore runs any such list.
 */
package com.telvanex.app;

/** Applies one appearance to several parts all or nothing. */
final class SystemBarAppearanceTransaction {
    interface Part {
        /** Returns a step that puts this part back as it is now. */
        Runnable snapshot();

        void apply(int color, boolean dark);
    }

    static void apply(int color, boolean dark, Part... parts) {
        // Every snapshot is taken before any part changes, so a rollback reaches the state from
        // before the whole transaction.
        Runnable[] undo = snapshots(parts);
        for (int i = 0; i < parts.length; i++) {
            try {
                parts[i].apply(color, dark);
            } catch (RuntimeException failure) {
                // The failing part may have changed something before it threw, so it is put back
                // too, then the earlier parts in reverse order.
                Runnable[] steps = new Runnable[i + 1];
                // undo holds part i's step at parts.length - 1 - i, so copying from there to the
                // end gives part i back down to part 0. With parts a, b and c failing at b, that
                // is b then a.
                System.arraycopy(undo, parts.length - 1 - i, steps, 0, i + 1);
                // restore always rethrows here because failure is not null, so the loop never
                // reaches the later parts.
                restore(steps, steps.length, failure);
            }
        }
    }

    static Runnable snapshot(Part... parts) {
        Runnable[] steps = snapshots(parts);
        // Running the returned step puts every part back, last first.
        return () -> restore(steps, steps.length, null);
    }

    /** The parts' snapshots in the order to undo them: the last part first. */
    private static Runnable[] snapshots(Part... parts) {
        Runnable[] steps = new Runnable[parts.length];
        for (int i = 0; i < parts.length; i++) {
            steps[parts.length - 1 - i] = parts[i].snapshot();
        }
        return steps;
    }

    /**
     * The first failure is thrown with later ones suppressed on it, and a failure passed in ranks
     * first. Only the first count steps run.
     */
    static void restore(Runnable[] steps, int count, RuntimeException failure) {
        // Every step runs even when an earlier one throws, so as much as possible is put back.
        for (int i = 0; i < count; i++) {
            try {
                steps[i].run();
            } catch (RuntimeException stepFailure) {
                if (failure == null) {
                    failure = stepFailure;
                } else {
                    failure.addSuppressed(stepFailure);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
