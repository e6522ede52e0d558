/*
 * Runs the detector on synthetic Robolectric pictures, each a filled quadrilateral drawn on a
 * plain background. The helpers picture, png, file and nv21 turn one Bitmap into each input form
 * the detector accepts, and the tests expect the same corners from every form. One detector field
 * serves every call in a test, so polygon history carries from call to call until
 * resetPolygonHistory. JUnit builds a new instance for each test, so nothing is shared between
 * tests. Later tests check cropping to a polygon, the image filters, brightness, contrast and
 * gamma settings, scaling and recycling.
 */
package net.syvodor.snap.lib.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ContourDetectorTest {

    /**
     * Every synthetic picture is W x H, and fractions in the assertions divide by these. DOCUMENT
     * lists x,y pairs in the corner order that getPolygon is expected to return: top-left,
     * top-right, bottom-right, bottom-left.
     */
    private static final int W = 410, H = 300;
    private static final float[] DOCUMENT = {60, 40, 340, 50, 330, 260, 70, 250};

    private final ContourDetector detector = new ContourDetector();

    @After
    public void dispose() {
        // Runs after every test, including a failing one.
        detector.dispose();
    }

    /** A W x H picture: a quadrilateral (corners x0, y0 .. x3, y3) of the colour on the background. */
    static Bitmap picture(final int background, final int color, final float... corners) {
        // ARGB_8888 lets getPixel return the exact opaque colours that the crop tests compare.
        final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        final Path path = new Path();
        // The path is never closed, but the paint's default fill style fills it as a closed shape.
        // With a single x,y pair the loop never runs and nothing is drawn.
        path.moveTo(corners[0], corners[1]);
        for (int i = 2; i < corners.length; i += 2) {
            path.lineTo(corners[i], corners[i + 1]);
        }
        final Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    static byte[] png(final Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded pixels equal the bitmap's, and sameAs can compare
        // results across input forms.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static String file(final Bitmap bitmap) throws IOException {
        final File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(bitmap));
        }
        return file.getPath();
    }

    /** NV21 with the bitmap's luma, rows padded to a multiple of 16 bytes, and neutral chroma. */
    static byte[] nv21(final Bitmap bitmap) {
        // Rounds W up to a multiple of 16: (410 + 15) & ~15 = 416, so each row ends with 6 zero
        // padding bytes.
        final int stride = (W + 15) & ~15;
        final byte[] data = new byte[stride * H * 3 / 2];
        // The interleaved chroma half after the luma plane is set to 128, meaning no colour
        // difference, so the frame is grey.
        Arrays.fill(data, stride * H, data.length, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                final int c = bitmap.getPixel(x, y);
                // Integer BT.601 luma weights in thousandths: white gives 255 and the cast keeps
                // its bits as a negative byte.
                data[y * stride + x] = (byte) ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000);
            }
        }
        return data;
    }

    private static float[] moved(final float dx) {
        // Cloning leaves DOCUMENT unchanged. Only the even indices, the x values, are shifted.
        final float[] corners = DOCUMENT.clone();
        for (int i = 0; i < corners.length; i += 2) {
            corners[i] += dx;
        }
        return corners;
    }

    private void assertPolygon(final float[] corners, final float tolerance) {
        final List<Point> polygon = detector.getPolygon();
        final List<PointF> polygonF = detector.getPolygonF();
        assertEquals(4, polygon.size());
        for (int k = 0; k < 4; k++) {
            // Integer corners get one extra pixel of slack for rounding. The fractional tolerance
            // is the same pixel distance divided by the axis, so 2 px becomes 2 / 410.
            assertEquals(corners[2 * k], polygon.get(k).x, tolerance + 1);
            assertEquals(corners[2 * k + 1], polygon.get(k).y, tolerance + 1);
            assertEquals(corners[2 * k] / W, polygonF.get(k).x, tolerance / W);
            assertEquals(corners[2 * k + 1] / H, polygonF.get(k).y, tolerance / H);
        }
    }

    private DetectionResult detect(final float... corners) {
        // White on black gives the strongest possible edges.
        return detector.detect(picture(Color.BLACK, Color.WHITE, corners));
    }

    @Test
    public void detectsDocumentInEveryInputForm() throws Exception {
        final Bitmap image = picture(Color.DKGRAY, Color.WHITE, DOCUMENT);
        final byte[] encoded = png(image);
        final String path = file(image);
        final byte[] frame = nv21(image);
        for (final Callable<DetectionResult> form : Arrays.<Callable<DetectionResult>>asList(
                () -> detector.detect(frame, W, H), () -> detector.detect(encoded),
                () -> detector.detect(path), () -> detector.detect(image))) {
            // Clears history so the earlier forms do not average into this result.
            detector.resetPolygonHistory();
            assertEquals(DetectionResult.OK, form.call());
            assertPolygon(DOCUMENT, 2);
            assertEquals(2, detector.getHorizontalLines().size());
            assertEquals(2, detector.getVerticalLines().size());
            assertEquals(1, detector.getDetectionScore(), 0.05);
        }
        // These come from the last form, the Bitmap. The bottom line starts at y = 250 / 300 ≈
        // 0.83 and ends at x = 330 / 410 ≈ 0.80, so lines are in fractions and run left to right.
        final Line2D bottom = detector.getHorizontalLines().get(1);
        assertEquals(DOCUMENT[7] / H, bottom.start.y, 0.02);
        assertEquals(DOCUMENT[4] / W, bottom.end.x, 0.02);
        assertEquals(DOCUMENT[4] / W, detector.getVerticalLines().get(1).end.x, 0.02);
    }

    @Test
    public void givesVerdictsBySizeAndAngles() {
        // A 70 px square is expected to be too small. The second shape is a parallelogram whose
        // bottom edge is shifted 170 px, so it is expected to have bad angles.
        assertEquals(DetectionResult.OK_BUT_TOO_SMALL, detect(100, 100, 170, 100, 170, 170, 100, 170));
        assertEquals(DetectionResult.OK_BUT_BAD_ANGLES, detect(30, 60, 200, 60, 370, 240, 200, 240));
        detector.setAcceptedSizeScore(0.6);
        // By the shoelace formula DOCUMENT covers 56700 of 123000 px², about 46%. With the setting
        // at 0.6 the test expects it to be too small.
        assertEquals(DetectionResult.OK_BUT_TOO_SMALL, detect(DOCUMENT));
        // The 0.6 setting is still in force here. A 20 px square is expected to yield nothing at
        // all.
        assertEquals(DetectionResult.ERROR_NOTHING_DETECTED, detect(10, 10, 30, 10, 30, 30, 10, 30));
        // A single point draws nothing. After this failure the polygon and lines are empty and the
        // score is 0.
        assertEquals(DetectionResult.ERROR_NOTHING_DETECTED, detect(0, 0));
        assertTrue(detector.getPolygon().isEmpty());
        assertTrue(detector.getHorizontalLines().isEmpty());
        assertEquals(0, detector.getDetectionScore(), 0);
    }

    @Test
    public void averagesPolygonHistory() {
        detect(DOCUMENT);
        detect(moved(16));
        // The average of offsets 0 and 16 is expected.
        assertPolygon(moved(8), 2);
        detect(moved(-40));
        // A 56 px jump is expected to replace the history, not be averaged into it.
        assertPolygon(moved(-40), 2);
        detector.resetPolygonHistory();
        detect(moved(-24));
        assertPolygon(moved(-24), 2);
        detector.resetPolygonHistory();
        assertTrue(detector.getPolygonF().isEmpty());
    }

    @Test
    public void decodesNV21AndFiles() throws IOException {
        final int width = 18, stride = 32;
        final byte[] data = new byte[stride * 2 * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (final int i : new int[] {2, 3, stride + 2, stride + 3}) {
            // Sets luma to 100 for the 2x2 block at x 2..3, which shares one chroma pair.
            data[i] = 100;
        }
        // NV21 stores V first, so V becomes 200 while U stays at 128. The expected 0xFFC83064 is R
        // 200, G 48, B 100: red rises, green falls and blue keeps the luma.
        data[2 * stride + 2] = (byte) 200;
        final Bitmap bitmap = ContourDetector.createBitmapFromNV21(data, width, 2);
        assertEquals(0xFF808080, bitmap.getPixel(0, 0));
        assertEquals(0xFF808080, bitmap.getPixel(width - 1, 1));
        assertEquals(0xFFC83064, bitmap.getPixel(3, 0));
        assertEquals(0xFFC83064, bitmap.getPixel(2, 1));
        assertThrows(IOException.class, () -> ContourDetector.createBitmapFromEncodedFile("/missing.png"));
        assertThrows(IOException.class, () -> detector.detect("/missing.png"));
        // Undecodable bytes give a verdict instead of an exception.
        assertEquals(DetectionResult.ERROR_NOTHING_DETECTED, detector.detect(new byte[] {1, 2, 3}));
    }

    private static final float[] SLANTED = {80, 40, 330, 60, 380, 270, 30, 250};
    private static final int BLUE = 0xFF2060C0;

    /**
     * Converts pixel corners to fractions of W and H, in the same corner order.
     */
    private static List<PointF> fractions(final float[] corners) {
        final List<PointF> polygon = new ArrayList<>();
        for (int k = 0; k < 8; k += 2) {
            polygon.add(new PointF(corners[k] / W, corners[k + 1] / H));
        }
        return polygon;
    }

    private static void assertSize(final int width, final int height, final Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    /** A page lit unevenly, darker on the left, with dark strokes in every 20th and 21st row. */
    private static Bitmap page() {
        final int[] pixels = new int[W * H];
        for (int i = 0; i < pixels.length; i++) {
            // i % W is x and i / W is y. Paper brightness ramps from 120 at x = 0 to 219 at x =
            // 409. Rows where y % 20 < 2 are at a quarter of the paper value, for example 30 on
            // the left. Green and blue are scaled by 0.9 and 0.8.
            final int paper = 120 + 100 * (i % W) / W, v = (i / W) % 20 < 2 ? paper / 4 : paper;
            pixels[i] = Color.rgb(v, v * 9 / 10, v * 8 / 10);
        }
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    private Bitmap filtered(final Bitmap image, final int filter) {
        // With an empty polygon the tests expect the filter to apply to the whole picture.
        return detector.processImageF(image, Collections.emptyList(), filter);
    }

    @Test
    public void cropsAndStraightensToThePolygon() throws IOException {
        final Bitmap image = picture(Color.BLACK, BLUE, SLANTED);
        final List<PointF> polygonF = fractions(SLANTED);
        final List<Point> polygon = new ArrayList<>();
        for (int k = 0; k < 8; k += 2) {
            polygon.add(new Point((int) SLANTED[k], (int) SLANTED[k + 1]));
        }
        final Bitmap cropped = detector.processImageF(image, polygonF, ContourDetector.IMAGE_FILTER_NONE);
        // 351 x 216 matches the longer of each pair of opposite edges, rounded: the bottom edge is
        // √(350² + 20²) ≈ 350.6 and each side is √(50² + 210²) ≈ 215.9.
        assertSize(351, 216, cropped);
        // Points 5 px inside each corner, and the centre, must be blue, so no background may
        // survive the straightening.
        for (final int[] at : new int[][] {{5, 5}, {345, 5}, {345, 210}, {5, 210}, {175, 108}}) {
            assertEquals(BLUE, cropped.getPixel(at[0], at[1]));
        }
        assertTrue(cropped.sameAs(detector.processImage(image, polygon, ContourDetector.IMAGE_FILTER_NONE)));
        assertSize(351, 216, detector.processImage(nv21(image), W, H, polygon, ContourDetector.IMAGE_FILTER_NONE));
        assertTrue(cropped.sameAs(detector.processImageF(png(image), polygonF, ContourDetector.IMAGE_FILTER_NONE)));
        assertTrue(cropped.sameAs(detector.processImageF(file(image), polygonF, ContourDetector.IMAGE_FILTER_NONE)));
        // Undecodable bytes return null from both overloads.
        assertNull(detector.processImage(new byte[] {1, 2, 3}, polygon, ContourDetector.IMAGE_FILTER_NONE));
        assertNull(detector.processImageF(new byte[] {1, 2, 3}, polygonF, ContourDetector.IMAGE_FILTER_NONE));
        // Unlike processImageAndRelease below, the input stays usable.
        assertFalse(image.isRecycled());
    }

    @Test
    public void filtersTheImage() {
        final Bitmap page = page();
        assertTrue(page.sameAs(filtered(page, ContourDetector.IMAGE_FILTER_NONE)));
        final Bitmap gray = filtered(page, ContourDetector.IMAGE_FILTER_GRAY);
        final int paper = gray.getPixel(200, 10);
        assertEquals(Color.red(paper), Color.green(paper));
        assertEquals(Color.red(paper), Color.blue(paper));
        final Bitmap binarized = filtered(page, ContourDetector.IMAGE_FILTER_BINARIZED);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Every pixel must be exact. Strokes range from 30 to 54 and paper from 120 to 219
                // across the width.
                assertEquals(y % 20 < 2 ? Color.BLACK : Color.WHITE, binarized.getPixel(x, y));
            }
        }
        final Bitmap even = filtered(page, ContourDetector.IMAGE_FILTER_ILLUMINATION_NORMALIZATION);
        // Paper that entered at 120 on the left and 219 on the right must come out within 10
        // levels, above 240.
        assertEquals(Color.red(even.getPixel(W - 10, 10)), Color.red(even.getPixel(10, 10)), 10);
        assertTrue(Color.red(even.getPixel(10, 10)) > 240);
        final Bitmap enhanced = filtered(page, ContourDetector.IMAGE_FILTER_COLOR_ENHANCED);
        // (0, 0) lies on a stroke row. Blue at the right edge starts at 0.8 × 219 = 175.
        assertTrue(Color.red(enhanced.getPixel(0, 0)) < 5);
        assertTrue(Color.blue(enhanced.getPixel(W - 1, 10)) > 250);
        final Bitmap document = filtered(page, ContourDetector.IMAGE_FILTER_COLOR_DOCUMENT);
        assertTrue(Color.blue(document.getPixel(10, 10)) > 240);
        // Row 10 is paper and row 20 is a stroke.
        assertTrue(Color.blue(document.getPixel(10, 20)) < 20);
    }

    @Test
    public void adjustsBrightnessContrastAndGamma() throws IOException {
        final Bitmap page = page();
        final Bitmap gray = filtered(page, ContourDetector.IMAGE_FILTER_GRAY);
        // Brightness 0, contrast 100 and gamma 100 are neutral and must match the plain gray
        // filter.
        assertTrue(gray.sameAs(detector.filterImageWithAdjustableParams(page, ContourDetector.IMAGE_FILTER_GRAY, 0, 100, 100)));
        final int dark = Color.red(gray.getPixel(0, 10)), bright = Color.red(gray.getPixel(W - 1, 10));
        final Bitmap brighter = detector.filterImageWithAdjustableParams(page, ContourDetector.IMAGE_FILTER_GRAY, 30, 100, 100);
        assertEquals(dark + 30, Color.red(brighter.getPixel(0, 10)));
        final Bitmap contrast = detector.filterImageWithAdjustableParams(page, ContourDetector.IMAGE_FILTER_GRAY, 0, 150, 100);
        // Contrast 150 scales each level's distance from 128 by 1.5.
        assertEquals(128 + (dark - 128) * 1.5, Color.red(contrast.getPixel(0, 10)), 1);
        assertEquals(128 + (bright - 128) * 1.5, Color.red(contrast.getPixel(W - 1, 10)), 1);
        final Bitmap gamma = detector.filterImageWithAdjustableParams(page, ContourDetector.IMAGE_FILTER_GRAY, 0, 100, 200);
        // Gamma 200 gives 255 · (v / 255)^(100 / 200), the square root.
        assertEquals(255 * Math.sqrt(dark / 255.0), Color.red(gamma.getPixel(0, 10)), 1);
        final String path = file(picture(Color.BLACK, BLUE, SLANTED));
        final Bitmap custom = detector.processImageFWithCustomFilter(path, fractions(SLANTED), ContourDetector.IMAGE_FILTER_NONE, 20, 100, 100);
        assertSize(351, 216, custom);
        // BLUE's blue channel 192 plus brightness 20 gives 212 at the centre of the crop.
        assertEquals(Color.blue(BLUE) + 20, Color.blue(custom.getPixel(175, 108)));
    }

    @Test
    public void scalesAndReleases() {
        final Bitmap image = picture(Color.BLACK, BLUE, SLANTED);
        // The longer side becomes 100: 216 · 100 / 351 ≈ 61.5 rounds to 62.
        assertSize(100, 62, detector.processImageAndScale(png(image), fractions(SLANTED), ContourDetector.IMAGE_FILTER_NONE, 100));
        // A limit above 351 leaves the 351 x 216 crop unscaled.
        assertSize(351, 216, detector.processImageAndScale(png(image), fractions(SLANTED), ContourDetector.IMAGE_FILTER_NONE, 400));
        assertNull(detector.processImageAndScale(new byte[] {1, 2, 3}, fractions(SLANTED), ContourDetector.IMAGE_FILTER_NONE, 100));
        assertSize(351, 216, detector.processImageAndRelease(image, fractions(SLANTED), ContourDetector.IMAGE_FILTER_NONE));
        // This variant recycles its input bitmap.
        assertTrue(image.isRecycled());
    }
}
