package net.syvodor.snap.lib.detector;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The library's example, in an app's part: finds the document on the photo given as -Dimage, crops it
 * with the filter given as -Dfilter (an IMAGE_FILTER_* value) and writes it as PNG to -Dout. Robolectric
 * runs it; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() throws Exception {
        final String image = System.getProperty("image");
        final int filter = Integer.getInteger("filter", ContourDetector.IMAGE_FILTER_NONE);
        final String out = System.getProperty("out", image.replaceFirst("\\.[^./]*$", "") + "-scan.png");
        final ContourDetector detector = new ContourDetector();
        try {
            System.out.println("result: " + detector.detect(image) + ", score: " + detector.getDetectionScore());
            System.out.println("polygon: " + detector.getPolygonF());
            System.out.println("lines: " + detector.getHorizontalLines().size() + " horizontal, "
                    + detector.getVerticalLines().size() + " vertical");
            final Bitmap scan = detector.processImageF(image, detector.getPolygonF(), filter);
            try (OutputStream stream = new FileOutputStream(out)) {
                scan.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("wrote " + out + ": " + scan.getWidth() + " x " + scan.getHeight());
        } finally {
            detector.dispose();
        }
    }
}
