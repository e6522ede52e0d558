package net.syvodor.snap.lib.detector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;

import com.github.rjeschke.neetutils.dispose.Disposable;
import com.github.rjeschke.neetutils.dispose.Disposer;

import java.io.IOException;
import java.util.List;

/**
 * Detector for documents, using the native library "scanbot-detector".
 */
public class ContourDetector implements Disposable {

    private static final int[] COLOR_CLAMP_RED = new int[256 * 3];
    private static final int[] COLOR_CLAMP_GREEN = new int[256 * 3];
    private static final int[] COLOR_CLAMP_BLUE = new int[256 * 3];

    static {
        // If the native library cannot be loaded, the error is swallowed and registerNatives is
        // skipped. The clamp tables below are still built, so createBitmapFromNV21 keeps working.
        // The first native call, ctor() in the constructor, then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("scanbot-detector");
            registerNatives();
        } catch (final UnsatisfiedLinkError e) {
            // ignore
        }

        // Builds lookup tables covering channel values -256..511, which are stored at index x +
        // 256. Out-of-range values clamp to 0 or 255. Each table pre-shifts its channel into ARGB
        // position, and only red adds the 0xFF alpha byte.
        for (int x = -256; x < 512; x++) {
            final int clamped =
                    x < 0 ? 0 : (x > 255 ? 255 : x);
            COLOR_CLAMP_RED[x + 256] = 0xFF000000 | (clamped << 16);
            COLOR_CLAMP_GREEN[x + 256] = clamped << 8;
            COLOR_CLAMP_BLUE[x + 256] = clamped;
        }
    }

    private final Disposer disposer;
    /**
     * Native detector handle passed to every native call. Zero means native creation failed. The
     * native side keeps state between calls, such as the last polygon, score and lines.
     */
    private final long pointer;

    /**
     * The default constructor.
     *
     * @throws IllegalStateException If native resources can not be constructed.
     */
    public ContourDetector() {
        pointer = ctor();
        // The disposer is created from the pointer before the zero check below, so it exists even
        // when creation failed and the constructor throws.
        disposer = new Disposer(this, new ContourDetectorDisposer(pointer));

        if (pointer == 0) {
            throw new IllegalStateException("Failed to create native resources.");
        }
    }

    // detector

    /**
     * Detects a polygon on the given image (encoded as NV21).
     *
     * @param data   Input image data as NV21.
     * @param width  Image width of input image.
     * @param height Image height of input image.
     * @return The detection result.
     */
    public final DetectionResult detect(final byte[] data, final int width, final int height) {
        return detect(pointer, data, width, height);
    }

    /**
     * Detects a polygon on the given encoded image.
     *
     * @param data Encoded image data.
     * @return The detection result.
     *         ERROR_NOTHING_DETECTED if the data can't be decoded.
     */
    public final DetectionResult detect(final byte[] data) {
        final Bitmap bitmap = createBitmapFromEncodedData(data);
        if (bitmap == null) {
            return DetectionResult.ERROR_NOTHING_DETECTED;
        }
        final DetectionResult result = detect(pointer, bitmap);
        // The decoded bitmap is only a temporary input to the native call. It is recycled as soon
        // as that call returns, so the returned result must not depend on it.
        bitmap.recycle();
        return result;
    }

    /**
     * Detects a polygon on the given image file.
     *
     * @param fileName Path to image file.
     * @return The detection result.
     */
    public final DetectionResult detect(final String fileName) throws IOException {
        final Bitmap bitmap = createBitmapFromEncodedFile(fileName);
        final DetectionResult result = detect(pointer, bitmap);
        bitmap.recycle();
        return result;
    }

    /**
     * Detects a polygon on the given image.
     *
     * @param bitmap Image to be processed.
     * @return The detection result.
     */
    public final DetectionResult detect(final Bitmap bitmap) {
        return detect(pointer, bitmap);
    }

    // image processing

    /**
     * Transforms the given image based on the given polygon. The input image is encoded as NV21.
     *
     * @param data        Input image data as NV21.
     * @param width       Image width of input image.
     * @param height      Image height of input image.
     * @param polygon     Target polygon to be used for the final image.
     * @param colorOutput Desired image filter.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     */
    public final Bitmap processImage(final byte[] data, final int width, final int height,
                                     final List<Point> polygon, final int colorOutput) {

        final Bitmap bitmap = createBitmapFromNV21(data, width, height);
        final Bitmap result = processImage(pointer, bitmap, polygon, colorOutput);
        bitmap.recycle();
        return result;
    }

    /**
     * Transforms the given encoded image based on the given polygon.
     *
     * @param data        Encoded image data.
     * @param polygon     Target polygon to be used for the final image.
     * @param colorOutput Desired image filter.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     *         Null if the data can't be decoded.
     */
    public final Bitmap processImage(final byte[] data, final List<Point> polygon, final int colorOutput) {
        final Bitmap bitmap = createBitmapFromEncodedData(data);
        if (bitmap == null) {
            return null;
        }
        final Bitmap result = processImage(pointer, bitmap, polygon, colorOutput);
        bitmap.recycle();
        return result;
    }

    /**
     * Transforms the given image based on the given polygon.
     *
     * @param bitmap      Image to be processed.
     * @param polygon     Target polygon to be used for the final image.
     * @param colorOutput Desired image filter.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     */
    public final Bitmap processImage(final Bitmap bitmap, final List<Point> polygon, final int colorOutput) {
        return processImage(pointer, bitmap, polygon, colorOutput);
    }

    /**
     * Transforms the given image file based on the given polygon.
     *
     * @param fileName    Path to image file.
     * @param polygon     Target polygon to be used for the final image.
     * @param colorOutput Desired image filter.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     */
    public Bitmap processImageF(String fileName, List<PointF> polygon, int colorOutput) throws IOException {
        final Bitmap bitmap = createBitmapFromEncodedFile(fileName);
        final Bitmap result = processImageF(pointer, bitmap, polygon, colorOutput);
        bitmap.recycle();
        return result;
    }

    /**
     * Filters and transforms the given image file with three adjustable filter parameters.
     *
     * @param fileName             Path to image file.
     * @param polygon              Target polygon to be used for the final image.
     * @param colorOutput          Desired image filter.
     * @param brightness           First adjustable filter parameter.
     * @param contrast             Second adjustable filter parameter.
     * @param gamma                Third adjustable filter parameter.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     */
    public Bitmap processImageFWithCustomFilter(String fileName, List<PointF> polygon, int colorOutput,
                                                int brightness, int contrast, int gamma)
            throws IOException {
        final Bitmap bitmap = createBitmapFromEncodedFile(fileName);
        // The three adjustable parameters are passed through unchanged, and filtering is combined
        // with the polygon transform in one native call.
        final Bitmap result = filterAndProcessImageFWithAdjustableParams(pointer, bitmap, polygon, colorOutput,
                                                                            brightness, contrast, gamma);
        bitmap.recycle();
        return result;
    }

    /**
     * Transforms the given image based on the given polygon. The input image is encoded as NV21.
     *
     * @param data        Input image data as NV21.
     * @param width       Image width of input image.
     * @param height      Image height of input image.
     * @param polygon     Target polygon to be used for the final image.
     * @param colorOutput Desired image filter.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     */
    public final Bitmap processImageF(final byte[] data, final int width, final int height,
                                      final List<PointF> polygon, final int colorOutput) {

        final Bitmap bitmap = createBitmapFromNV21(data, width, height);
        final Bitmap result = processImageF(pointer, bitmap, polygon, colorOutput);
        bitmap.recycle();
        return result;
    }

    /**
     * Transforms the given encoded image based on the given polygon.
     *
     * @param data        Encoded image data.
     * @param polygon     Target polygon to be used for the final image.
     * @param colorOutput Desired image filter.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     *         Null if the data can't be decoded.
     */
    public final Bitmap processImageF(final byte[] data, final List<PointF> polygon, final int colorOutput) {
        final Bitmap bitmap = createBitmapFromEncodedData(data);
        if (bitmap == null) {
            return null;
        }
        final Bitmap result = processImageF(pointer, bitmap, polygon, colorOutput);
        bitmap.recycle();
        return result;
    }

    /**
     * Transforms the given image based on the given polygon.
     *
     * @param bitmap      Image to be processed.
     * @param polygon     Target polygon to be used for the final image.
     * @param colorOutput Desired image filter.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     */
    public final Bitmap processImageF(final Bitmap bitmap, final List<PointF> polygon, final int colorOutput) {
        return processImageF(pointer, bitmap, polygon, colorOutput);
    }

    /**
     * Filters the given image with three adjustable filter parameters.
     *
     * @param bitmap               Image to be processed.
     * @param imageFilter          Desired image filter.
     * @param brightness           First adjustable filter parameter.
     * @param contrast             Second adjustable filter parameter.
     * @param gamma                Third adjustable filter parameter.
     * @return Filtered image Bitmap.
     */
    public final Bitmap filterImageWithAdjustableParams(final Bitmap bitmap, final int imageFilter,
                                                        final int brightness, final int contrast,
                                                        final int gamma) {
        return filterImageFWithAdjustableParams(pointer, bitmap, imageFilter,
                                                            brightness, contrast, gamma);
    }

    /**
     * Transforms the given encoded image based on the given polygon and scales it to the max
     * output dimension.
     *
     * @param encodedImage Encoded image data.
     * @param polygon      Target polygon to be used for the final image.
     * @param colorOutput  Desired image filter.
     * @param maxDimension Largest output dimension in pixels.
     * @return Final image Bitmap; cropped and transformed to fit the given polygon.
     *         Null if the data can't be decoded.
     */
    public final Bitmap processImageAndScale(final byte[] encodedImage,
                                             final List<PointF> polygon,
                                             final int colorOutput,
                                             final int maxDimension) {
        return processImageAndScale(pointer, encodedImage, polygon, colorOutput, maxDimension);
    }

    /**
     * Transforms the given bitmap based on the given polygon. The input bitmap gets released and
     * should not be used afterwards.
     *
     * @param input        Image to be processed.
     * @param polygon      Target polygon to be used for the final image.
     * @param colorOutput  Desired image filter.
     * @return Final output bitmap; cropped and transformed to fit the given polygon.
     */
    public final Bitmap processImageAndRelease(final Bitmap input,
                                               final List<PointF> polygon,
                                               final int colorOutput) {
        // Unlike the other processImage variants, this one leaves releasing the input bitmap to
        // the native side.
        return processImageAndRelease(pointer, input, polygon, colorOutput);
    }

    // getter

    /**
     * Returns the polygon from the last detection result.
     *
     * @return Polygon object.
     */
    public final List<Point> getPolygon() {
        // Reads state left by the most recent detect call on this instance, not an argument passed
        // now.
        return getPolygon(pointer);
    }

    /**
     * Returns the polygon from the last detection result.
     *
     * @return PolygonF object.
     */
    public final List<PointF> getPolygonF() {
        return getPolygonF(pointer);
    }

    /**
     * Returns the polygon score from the last detection result.
     *
     * @return Polygon score.
     */
    public final double getDetectionScore() {
        return getDetectionScore(pointer);
    }

    /**
     * Returns vertical lines detected in the last image.
     *
     * @return Vertical lines.
     */
    public final List<Line2D> getVerticalLines() {
        return getVerticalLines(pointer);
    }

    /**
     * Returns horizontal lines detected in the last image.
     *
     * @return Horizontal lines.
     */
    public final List<Line2D> getHorizontalLines() {
        return getHorizontalLines(pointer);
    }

    // setter

    /**
     * Defines the minimum required angle score.
     *
     * @param acceptedAngleScore Minimum required angle score.
     */
    public final void setAcceptedAngleScore(final double acceptedAngleScore) {
        setAcceptedAngleScore(pointer, acceptedAngleScore);
    }

    /**
     * Defines the minimum required size score.
     *
     * @param acceptedSizeScore Minimum required size score.
     */
    public final void setAcceptedSizeScore(final double acceptedSizeScore) {
        setAcceptedSizeScore(pointer, acceptedSizeScore);
    }

    /**
     * Clears the polygon history.
     */
    public final void resetPolygonHistory() {
        // Clears the polygon history held by the native detector, which the getters and later
        // detections may draw on.
        resetPolygonHistory(pointer);
    }

    // disposable

    @Override
    public void dispose() {
        disposer.dispose();
    }

    // static helper methods

    public static final Bitmap createBitmapFromEncodedData(final byte[] data) {
        final BitmapFactory.Options options =
                new BitmapFactory.Options();
        options.inDither = false;
        // Asks for 32-bit ARGB pixels without dithering instead of letting the decoder pick a
        // smaller config.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // BitmapFactory returns null for data it cannot decode, and this method passes that null
        // on rather than throwing. A null array fails at data.length.
        return BitmapFactory.decodeByteArray(
                data, 0,
                data.length, options);
    }

    public static final Bitmap createBitmapFromEncodedFile(String fileName) throws IOException {
        final BitmapFactory.Options options =
                new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);

        // decodeFile signals a missing or undecodable file by returning null. That null is turned
        // into an IOException here, so callers never receive a null bitmap.
        if (bitmap == null) {
            throw new IOException("Can't open Bitmap");
        }

        return bitmap;
    }

    public static final Bitmap createBitmapFromNV21(final byte[] data,
                                                     final int width, final int height) {
        // decode NV21; rows are padded to a multiple of 16 bytes
        // Rounds the width up to the next multiple of 16 to get the row stride. For example, 1000
        // becomes 1008, while 1024 stays 1024. Both the luma and chroma planes use this stride, so
        // data must be at least about stride * height * 3 / 2 bytes long.
        final int stride = (width + 0x000F) & 0xFFFFFFF0;
        // The interleaved chroma plane starts right after the full luma plane.
        final int offC = height * stride;
        final int[] image = new int[width * height];
        final int height2 = height >> 1;
        // This is the number of 2-pixel column pairs per row, rounded up.
        final int width2 = (width + 1) >> 1;

        for (int y = 0; y < height2; ++y) {
            final int yo0 = stride * (y << 1);
            final int yo1 = stride * ((y << 1) | 1);
            // Chroma row y serves luma rows 2y and 2y + 1, which are written to output rows oo0
            // and oo1.
            final int co = offC + stride * y;
            final int oo0 = width * (y << 1);
            final int oo1 = width * ((y << 1) | 1);

            for (int x = 0; x < width2; ++x) {
                // NV21 interleaves chroma as V then U, so the first byte is cr and the second is
                // cb. Masking with 0xFF undoes Java's signed bytes before the 128 offset is
                // removed, giving a range of -128..127.
                final int cr = (0x00FF & data[co + (x << 1)]) - 0x80;
                final int cb = (0x00FF & data[co + (x << 1) + 1]) - 0x80;

                // These are fixed-point YCbCr-to-RGB factors scaled by 65536: 1.402 for V into
                // red, 0.344 and 0.714 for U and V into green, and 1.772 for U into blue. One
                // chroma pair is shared by a 2x2 block of luma samples.
                final int crMul = 91880 * cr;
                final int greenMul = 22553 * cb + 46802 * cr;
                final int cbMul = 116130 * cb;

                // Adding 256 before shifting by 16 makes the later ">> 16" yield the clamp-table
                // index (channel value + 256) directly. The extremes stay inside the 768-entry
                // tables: red spans indices 77..689, green 121..647, blue 29..736. All sums stay
                // positive and far below int overflow.
                final int y00 = ((256 + (0x00FF &
                        data[yo0 + (x << 1)])) << 16);

                // Each of the four output pixels is built from three table lookups. The red entry
                // carries the opaque alpha, so OR-ing red, green and blue gives a complete ARGB
                // value. For example, Y=128 with both chroma bytes at 128 gives index 384 in all
                // three tables, which is mid-gray 0xFF808080.
                image[oo0 + (x << 1)] = COLOR_CLAMP_RED[(y00 + crMul) >> 16] |
                        COLOR_CLAMP_GREEN[(y00 - greenMul) >> 16] |
                        COLOR_CLAMP_BLUE[(y00 + cbMul) >> 16];

                final int y01 = ((256 + (0x00FF &
                        data[yo0 + (x << 1) + 1])) << 16);

                image[oo0 + (x << 1) + 1] = COLOR_CLAMP_RED[(y01 + crMul) >> 16] |
                        COLOR_CLAMP_GREEN[(y01 - greenMul) >> 16] |
                        COLOR_CLAMP_BLUE[(y01 + cbMul) >> 16];

                final int y10 = ((256 + (0x00FF &
                        data[yo1 + (x << 1)])) << 16);

                image[oo1 + (x << 1)] = COLOR_CLAMP_RED[(y10 + crMul) >> 16] |
                        COLOR_CLAMP_GREEN[(y10 - greenMul) >> 16] |
                        COLOR_CLAMP_BLUE[(y10 + cbMul) >> 16];

                final int y11 = ((256 + (0x00FF &
                        data[yo1 + (x << 1) + 1])) << 16);

                image[oo1 + (x << 1) + 1] = COLOR_CLAMP_RED[(y11 + crMul) >> 16] |
                        COLOR_CLAMP_GREEN[(y11 - greenMul) >> 16] |
                        COLOR_CLAMP_BLUE[(y11 + cbMul) >> 16];
            }
        }

        return Bitmap.createBitmap(image, width,
                height, Bitmap.Config.ARGB_8888);
    }

    // native methods

    private native static long ctor();

    static native void dtor(long ptr);

    private native static void resetPolygonHistory(long ptr);

    private native static List<Point> getPolygon(long ptr);

    private native static List<PointF> getPolygonF(long ptr);

    private native static double getDetectionScore(long ptr);

    private native static DetectionResult detect(long ptr, byte[] data, int width, int height);

    private native static DetectionResult detect(long ptr, Bitmap bitmap);

    private native static Bitmap processImage(long ptr, Bitmap bitmap,
                                              List<Point> polygon, int colorOutput);

    private native static Bitmap processImageF(long ptr, Bitmap bitmap,
                                               List<PointF> polygon, int colorOutput);

    private static native Bitmap filterAndProcessImageFWithAdjustableParams(long ptr, Bitmap bitmap,
                                                                            List<PointF> polygon,
                                                                            int imageFilter,
                                                                            int brightness, int contrast, int gamma);

    private static native Bitmap filterImageFWithAdjustableParams(long ptr, Bitmap bitmap, final int imageFilter,
                                                                  final int brightness, final int contrast, final int gamma);

    private static native Bitmap processImageAndScale(long ptr, byte[] encodedImage,
                                                      final List<PointF> polygon,
                                                      final int colorOutput,
                                                      final int maxDimension);

    private static native Bitmap processImageAndRelease(long ptr, Bitmap bitmap,
                                                        final List<PointF> polygon,
                                                        final int colorOutput);

    private native static List<Line2D> getVerticalLines(long ptr);

    private native static List<Line2D> getHorizontalLines(long ptr);

    private native static void setAcceptedSizeScore(long ptr, double score);

    private native static void setAcceptedAngleScore(long ptr, double score);

    private native static void registerNatives();

    // constants

    /**
     * Image filter constant: no filter.
     */
    public static final int IMAGE_FILTER_NONE = 0;

    /**
     * Image filter constant: color enhancement.
     */
    public static final int IMAGE_FILTER_COLOR_ENHANCED = 1;

    /**
     * Image filter constant: grayscale.
     */
    public static final int IMAGE_FILTER_GRAY = 2;

    /**
     * Image filter constant: binarization.
     */
    public static final int IMAGE_FILTER_BINARIZED = 14;

    /**
     * Image filter constant: color document.
     */
    public static final int IMAGE_FILTER_COLOR_DOCUMENT = 4;

    /**
     * Image filter constant: illumination normalization.
     */
    public static final int IMAGE_FILTER_ILLUMINATION_NORMALIZATION = 15;

    // helper classes

    private static final class ContourDetectorDisposer implements Disposable {
        /**
         * Holds only the raw native handle and, as a static nested class, no reference to the
         * detector. This lets the native side be released independently of the ContourDetector
         * object.
         */
        private final long ptr;

        public ContourDetectorDisposer(final long ptr) {
            this.ptr = ptr;
        }

        @Override
        public void dispose() {
            // Releases the native detector identified by ptr. Nothing in this class clears ptr, so
            // a second call passes the same handle again.
            dtor(ptr);
        }
    }
}
