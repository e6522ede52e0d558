// Stand-in for the neetutils library, which no registry serves: only the member ContourDetector calls.
package com.github.rjeschke.neetutils.dispose;

/**
 * Something that holds resources to release.
 */
public interface Disposable {
    void dispose();
}
