package net.syvodor.snap.lib.detector;

import android.graphics.PointF;

/**
 * A detected line, its end points in fractions (0..1) of the image's width and height.
 */
public final class Line2D {

    public final PointF start;
    public final PointF end;

    public Line2D(final PointF start, final PointF end) {
        this.start = start;
        this.end = end;
    }
}
