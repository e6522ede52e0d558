// Stand-in for the neetutils library, which no registry serves: only the members ContourDetector calls.
package com.github.rjeschke.neetutils.dispose;

import java.lang.ref.Cleaner;

/**
 * Runs a disposable once: on {@link #dispose()}, or when its owner has become unreachable.
 */
public final class Disposer {

    private static final Cleaner CLEANER = Cleaner.create();

    private final Cleaner.Cleanable cleanable;

    public Disposer(final Object owner, final Disposable disposable) {
        cleanable = CLEANER.register(owner, disposable::dispose);
    }

    public void dispose() {
        cleanable.clean();
    }
}
