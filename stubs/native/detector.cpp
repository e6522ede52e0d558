// Stand-in for ContourDetector's native library, the maker's binary, which no registry serves: a small
// working replacement written from ContourDetector's calls and comments. It finds the document as the
// largest bright region, and crops, straightens and filters images by a perspective transform.
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <new>
#include <vector>

#define PKG "net/syvodor/snap/lib/detector/"
#define BMP "Landroid/graphics/Bitmap;"
#define LIST "Ljava/util/List;"

using namespace std;

namespace {

struct Detector {
    double acceptedSize = 0.2, acceptedAngle = 0.8, score = 0;
    int width = 0, height = 0;
    bool found = false;
    // The last polygons found, each as x0, y0 .. x3, y3 in fractions of the image.
    vector<vector<double>> history;
};

Detector *det(jlong ptr) { return reinterpret_cast<Detector *>(ptr); }

enum { COLOR_ENHANCED = 1, GRAY = 2, COLOR_DOCUMENT = 4, BINARIZED = 14, ILLUMINATION_NORMALIZATION = 15 };

int dimension(JNIEnv *env, jobject bitmap, const char *getter) {
    return env->CallIntMethod(bitmap, env->GetMethodID(env->GetObjectClass(bitmap), getter, "()I"));
}

// Reads the bitmap's ARGB pixels; a null bitmap throws NullPointerException.
bool pixels(JNIEnv *env, jobject bitmap, vector<jint> &out, int &w, int &h) {
    if (!bitmap) {
        env->ThrowNew(env->FindClass("java/lang/NullPointerException"), "bitmap is null");
        return false;
    }
    w = dimension(env, bitmap, "getWidth");
    h = dimension(env, bitmap, "getHeight");
    jintArray a = env->NewIntArray(w * h);
    env->CallVoidMethod(bitmap, env->GetMethodID(env->GetObjectClass(bitmap), "getPixels", "([IIIIIII)V"),
                        a, 0, w, 0, 0, w, h);
    out.resize(w * h);
    env->GetIntArrayRegion(a, 0, w * h, out.data());
    return true;
}

float luma(float r, float g, float b) { return 0.299f * r + 0.587f * g + 0.114f * b; }

jobject newList(JNIEnv *env) {
    jclass c = env->FindClass("java/util/ArrayList");
    return env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
}

void add(JNIEnv *env, jobject list, jobject item) {
    env->CallBooleanMethod(list, env->GetMethodID(env->GetObjectClass(list), "add", "(Ljava/lang/Object;)Z"), item);
}

jobject pointF(JNIEnv *env, double x, double y) {
    jclass c = env->FindClass("android/graphics/PointF");
    return env->NewObject(c, env->GetMethodID(c, "<init>", "(FF)V"), (jfloat) x, (jfloat) y);
}

jobject result(JNIEnv *env, const char *name) {
    jclass c = env->FindClass(PKG "DetectionResult");
    return env->GetStaticObjectField(c, env->GetStaticFieldID(c, name, "L" PKG "DetectionResult;"));
}

// The polygon the getters return: the average of the history, empty when the last detection found nothing.
vector<double> polygon(Detector *d) {
    vector<double> p;
    if (d->found) {
        p.assign(8, 0);
        for (auto &q : d->history)
            for (int k = 0; k < 8; k++) p[k] += q[k] / d->history.size();
    }
    return p;
}

// Threshold (Otsu) the luma reduced to about 256 px, take the largest 4-connected bright region and
// its extreme corners, then score and remember the polygon.
jobject detectLuma(JNIEnv *env, Detector *d, const vector<int> &luma, int w, int h) {
    int s = max(1, (max(w, h) + 255) / 256), sw = w / s, sh = h / s, n = sw * sh, hist[256] = {0};
    vector<int> small(n), label(n, 0), stack;
    for (int y = 0; y < sh; y++)
        for (int x = 0; x < sw; x++) {
            int sum = 0;
            for (int j = 0; j < s; j++)
                for (int i = 0; i < s; i++) sum += luma[(y * s + j) * w + x * s + i];
            hist[small[y * sw + x] = sum / (s * s)]++;
        }
    double sumAll = 0, sumB = 0, wB = 0, best = -1;
    int t = 0;
    for (int i = 0; i < 256; i++) sumAll += (double) i * hist[i];
    for (int i = 0; i < 256; i++) {
        if (!(wB += hist[i])) continue;
        double wF = n - wB;
        if (!wF) break;
        sumB += (double) i * hist[i];
        double diff = sumB / wB - (sumAll - sumB) / wF, between = wB * wF * diff * diff;
        if (between > best) best = between, t = i;
    }
    int bestLabel = 0, bestCount = 0, next = 0;
    for (int i = 0; i < n; i++) {
        if (small[i] <= t || label[i]) continue;
        int count = 0;
        label[i] = ++next;
        stack.push_back(i);
        while (!stack.empty()) {
            int p = stack.back(), x = p % sw;
            stack.pop_back();
            count++;
            int nb[4] = {x > 0 ? p - 1 : -1, x < sw - 1 ? p + 1 : -1, p - sw, p + sw};
            for (int q : nb)
                if (q >= 0 && q < n && small[q] > t && !label[q]) label[q] = next, stack.push_back(q);
        }
        if (count > bestCount) bestCount = count, bestLabel = next;
    }
    d->width = w;
    d->height = h;
    d->found = bestCount > 0 && bestCount >= 0.02 * n;
    if (!d->found) {
        d->score = 0;
        return result(env, "ERROR_NOTHING_DETECTED");
    }
    // Corners top-left, top-right, bottom-right, bottom-left: the region's pixels with the smallest
    // x+y, largest x-y, largest x+y and smallest x-y, each taken at its outer edge.
    int corner[4] = {0};
    double most[4] = {-1e9, -1e9, -1e9, -1e9};
    for (int i = 0; i < n; i++) {
        if (label[i] != bestLabel) continue;
        int x = i % sw, y = i / sw, v[4] = {-x - y, x - y, x + y, y - x};
        for (int k = 0; k < 4; k++)
            if (v[k] > most[k]) most[k] = v[k], corner[k] = i;
    }
    static const int edge[8] = {0, 0, 1, 0, 1, 1, 0, 1};
    vector<double> p(8);
    for (int k = 0; k < 4; k++) {
        p[2 * k] = (double) (corner[k] % sw + edge[2 * k]) * s / w;
        p[2 * k + 1] = (double) (corner[k] / sw + edge[2 * k + 1]) * s / h;
    }
    double area = 0, angle = 1;
    for (int k = 0; k < 4; k++) {
        int a = (k + 3) % 4, b = (k + 1) % 4;
        area += (p[2 * k] * p[2 * b + 1] - p[2 * b] * p[2 * k + 1]) / 2;
        double ax = (p[2 * a] - p[2 * k]) * w, ay = (p[2 * a + 1] - p[2 * k + 1]) * h;
        double bx = (p[2 * b] - p[2 * k]) * w, by = (p[2 * b + 1] - p[2 * k + 1]) * h;
        angle = min(angle, fabs(ax * by - ay * bx) / (hypot(ax, ay) * hypot(bx, by)));
    }
    d->score = min(1.0, bestCount / (double) n / area);
    // A polygon close to the previous one joins the history; one farther away starts a new one.
    auto &history = d->history;
    for (int k = 0; k < 8 && !history.empty(); k++)
        if (fabs(p[k] - history.back()[k]) > 0.05) history.clear();
    history.push_back(p);
    if (history.size() > 5) history.erase(history.begin());
    return result(env, area < d->acceptedSize ? "OK_BUT_TOO_SMALL"
                       : angle < d->acceptedAngle ? "OK_BUT_BAD_ANGLES" : "OK");
}

jlong ctor(JNIEnv *, jclass) { return reinterpret_cast<jlong>(new (nothrow) Detector()); }

void dtor(JNIEnv *, jclass, jlong ptr) { delete det(ptr); }

void resetPolygonHistory(JNIEnv *, jclass, jlong ptr) {
    det(ptr)->history.clear();
    det(ptr)->found = false;
}

jobject getPolygon(JNIEnv *env, jclass, jlong ptr) {
    Detector *d = det(ptr);
    vector<double> p = polygon(d);
    jobject list = newList(env);
    jclass c = env->FindClass("android/graphics/Point");
    for (size_t k = 0; k < p.size(); k += 2)
        add(env, list, env->NewObject(c, env->GetMethodID(c, "<init>", "(II)V"),
                                      (jint) lround(p[k] * d->width), (jint) lround(p[k + 1] * d->height)));
    return list;
}

jobject getPolygonF(JNIEnv *env, jclass, jlong ptr) {
    vector<double> p = polygon(det(ptr));
    jobject list = newList(env);
    for (size_t k = 0; k < p.size(); k += 2) add(env, list, pointF(env, p[k], p[k + 1]));
    return list;
}

jdouble getDetectionScore(JNIEnv *, jclass, jlong ptr) { return det(ptr)->score; }

// Lines between the polygon's corners, by pairs of corner indices.
jobject lines(JNIEnv *env, jlong ptr, const int (&ends)[4]) {
    vector<double> p = polygon(det(ptr));
    jobject list = newList(env);
    jclass c = env->FindClass(PKG "Line2D");
    jmethodID init = env->GetMethodID(c, "<init>", "(Landroid/graphics/PointF;Landroid/graphics/PointF;)V");
    for (int i = 0; i < 4 && !p.empty(); i += 2) {
        int a = ends[i], b = ends[i + 1];
        add(env, list, env->NewObject(c, init, pointF(env, p[2 * a], p[2 * a + 1]), pointF(env, p[2 * b], p[2 * b + 1])));
    }
    return list;
}

jobject getVerticalLines(JNIEnv *env, jclass, jlong ptr) { return lines(env, ptr, {0, 3, 1, 2}); }

jobject getHorizontalLines(JNIEnv *env, jclass, jlong ptr) { return lines(env, ptr, {0, 1, 3, 2}); }

void setAcceptedSizeScore(JNIEnv *, jclass, jlong ptr, jdouble score) { det(ptr)->acceptedSize = score; }

void setAcceptedAngleScore(JNIEnv *, jclass, jlong ptr, jdouble score) { det(ptr)->acceptedAngle = score; }

// NV21: the luma is the Y plane, its rows padded to a multiple of 16 bytes.
jobject detectNV21(JNIEnv *env, jclass, jlong ptr, jbyteArray data, jint w, jint h) {
    int stride = (w + 15) & ~15;
    vector<jbyte> y(stride * h);
    env->GetByteArrayRegion(data, 0, stride * h, y.data());
    vector<int> luma(w * h);
    for (int i = 0; i < w * h; i++) luma[i] = (unsigned char) y[i / w * stride + i % w];
    return detectLuma(env, det(ptr), luma, w, h);
}

jobject detectBitmap(JNIEnv *env, jclass, jlong ptr, jobject bitmap) {
    vector<jint> argb;
    int w, h;
    if (!pixels(env, bitmap, argb, w, h)) return nullptr;
    vector<int> l(w * h);
    for (int i = 0; i < w * h; i++) l[i] = (int) luma(argb[i] >> 16 & 255, argb[i] >> 8 & 255, argb[i] & 255);
    return detectLuma(env, det(ptr), l, w, h);
}

// The polygon's corners in pixels, from List<Point> in pixels or List<PointF> in fractions; a polygon of
// other than 4 points keeps the whole image.
vector<double> corners(JNIEnv *env, jobject polygon, bool fractions, int w, int h) {
    jclass list = env->FindClass("java/util/List");
    if (!polygon || env->CallIntMethod(polygon, env->GetMethodID(list, "size", "()I")) != 4)
        return {0, 0, (double) w, 0, (double) w, (double) h, 0, (double) h};
    vector<double> p;
    for (int k = 0; k < 4; k++) {
        jobject point = env->CallObjectMethod(polygon, env->GetMethodID(list, "get", "(I)Ljava/lang/Object;"), k);
        jclass c = env->GetObjectClass(point);
        for (const char *axis : {"x", "y"})
            p.push_back(fractions ? env->GetFloatField(point, env->GetFieldID(c, axis, "F")) * (*axis == 'x' ? w : h)
                                  : env->GetIntField(point, env->GetFieldID(c, axis, "I")));
    }
    return p;
}

// Maps the polygon onto an upright rectangle by the projective map of the unit square onto its corners,
// sampled bilinearly; returns r, g, b of each pixel.
vector<float> crop(const vector<jint> &src, int w, int h, const vector<double> &p, int &ow, int &oh) {
    auto side = [&](int a, int b) { return hypot(p[2 * a] - p[2 * b], p[2 * a + 1] - p[2 * b + 1]); };
    ow = max(1L, lround(max(side(0, 1), side(3, 2))));
    oh = max(1L, lround(max(side(0, 3), side(1, 2))));
    double dx1 = p[2] - p[4], dx2 = p[6] - p[4], dx3 = p[0] - p[2] + p[4] - p[6];
    double dy1 = p[3] - p[5], dy2 = p[7] - p[5], dy3 = p[1] - p[3] + p[5] - p[7];
    double den = dx1 * dy2 - dx2 * dy1, g = (dx3 * dy2 - dx2 * dy3) / den, k = (dx1 * dy3 - dx3 * dy1) / den;
    double a = p[2] - p[0] + g * p[2], b = p[6] - p[0] + k * p[6];
    double d = p[3] - p[1] + g * p[3], e = p[7] - p[1] + k * p[7];
    vector<float> out(3 * ow * oh);
    for (int j = 0; j < oh; j++)
        for (int i = 0; i < ow; i++) {
            double u = (i + 0.5) / ow, v = (j + 0.5) / oh, z = g * u + k * v + 1;
            double x = min(max((a * u + b * v + p[0]) / z - 0.5, 0.0), w - 1.0);
            double y = min(max((d * u + e * v + p[1]) / z - 0.5, 0.0), h - 1.0);
            int x0 = (int) x, y0 = (int) y, x1 = min(x0 + 1, w - 1), y1 = min(y0 + 1, h - 1);
            double fx = x - x0, fy = y - y0;
            for (int c = 0; c < 3; c++) {
                auto at = [&](int xx, int yy) { return src[yy * w + xx] >> (16 - 8 * c) & 255; };
                out[3 * (j * ow + i) + c] = (at(x0, y0) * (1 - fx) + at(x1, y0) * fx) * (1 - fy)
                                            + (at(x0, y1) * (1 - fx) + at(x1, y1) * fx) * fy;
            }
        }
    return out;
}

// Stretches each channel so that its darkest and brightest 1% reach 0 and 255.
void enhance(vector<float> &px) {
    size_t n = px.size() / 3, lo = n / 100, hi = n - 1 - lo;
    for (int c = 0; c < 3; c++) {
        vector<float> v(n);
        for (size_t i = 0; i < n; i++) v[i] = px[3 * i + c];
        nth_element(v.begin(), v.begin() + lo, v.end());
        float low = v[lo];
        nth_element(v.begin(), v.begin() + hi, v.end());
        float high = v[hi];
        if (high > low)
            for (size_t i = 0; i < n; i++) px[3 * i + c] = (px[3 * i + c] - low) * 255 / (high - low);
    }
}

// The mean of the luma over a box of about 1/8 of the shorter side around each pixel.
vector<float> localMean(const vector<float> &l, int w, int h) {
    int r = max(1, min(w, h) / 16), s = w + 1;
    vector<double> sum(s * (h + 1), 0);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            sum[(y + 1) * s + x + 1] = l[y * w + x] + sum[y * s + x + 1] + sum[(y + 1) * s + x] - sum[y * s + x];
    vector<float> mean(w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int x0 = max(0, x - r), x1 = min(w, x + r + 1), y0 = max(0, y - r), y1 = min(h, y + r + 1);
            mean[y * w + x] = (sum[y1 * s + x1] - sum[y0 * s + x1] - sum[y1 * s + x0] + sum[y0 * s + x0])
                              / ((x1 - x0) * (y1 - y0));
        }
    return mean;
}

// Applies one of ContourDetector's IMAGE_FILTER_* constants; any other value leaves the image as it is.
void filter(vector<float> &px, int w, int h, int type) {
    vector<float> l(w * h);
    for (int i = 0; i < w * h; i++) l[i] = luma(px[3 * i], px[3 * i + 1], px[3 * i + 2]);
    bool local = type == BINARIZED || type == ILLUMINATION_NORMALIZATION || type == COLOR_DOCUMENT;
    vector<float> mean = local ? localMean(l, w, h) : l;
    for (size_t i = 0; i < px.size(); i++) {
        if (type == GRAY) px[i] = l[i / 3];
        if (type == BINARIZED) px[i] = l[i / 3] < mean[i / 3] - 10 ? 0 : 255;
        if (type == ILLUMINATION_NORMALIZATION || type == COLOR_DOCUMENT) px[i] = min(px[i] * 255 / max(mean[i / 3], 1.0f), 255.0f);
    }
    if (type == COLOR_ENHANCED || type == COLOR_DOCUMENT) enhance(px);
}

// Makes an ARGB_8888 bitmap, each channel passed through the adjustable parameters' table: brightness is
// added, contrast (percent) scales the distance from 128, and v' = 255 (v / 255)^(100 / gamma).
jobject bitmap(JNIEnv *env, const vector<float> &px, int w, int h, int brightness, int contrast, int gamma) {
    int table[256];
    for (int v = 0; v < 256; v++) {
        double x = min(max(128 + (v + brightness - 128) * contrast / 100.0, 0.0), 255.0);
        table[v] = (int) lround(255 * pow(x / 255, 100.0 / gamma));
    }
    vector<jint> argb(w * h, 0xFF000000);
    for (int i = 0; i < w * h; i++)
        for (int c = 0; c < 3; c++) argb[i] |= table[lround(min(max(px[3 * i + c], 0.0f), 255.0f))] << (16 - 8 * c);
    jintArray a = env->NewIntArray(w * h);
    env->SetIntArrayRegion(a, 0, w * h, argb.data());
    jclass b = env->FindClass("android/graphics/Bitmap"), config = env->FindClass("android/graphics/Bitmap$Config");
    jobject argb8888 = env->GetStaticObjectField(
            config, env->GetStaticFieldID(config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    return env->CallStaticObjectMethod(
            b, env->GetStaticMethodID(b, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)" BMP), a, w, h, argb8888);
}

// Crops the bitmap to the polygon, filters it and applies the adjustable parameters.
jobject process(JNIEnv *env, jobject in, jobject polygon, bool fractions, int type,
                int brightness = 0, int contrast = 100, int gamma = 100) {
    vector<jint> src;
    int w, h, ow, oh;
    if (!pixels(env, in, src, w, h)) return nullptr;
    vector<float> px = crop(src, w, h, corners(env, polygon, fractions, w, h), ow, oh);
    filter(px, ow, oh, type);
    return bitmap(env, px, ow, oh, brightness, contrast, gamma);
}

void recycle(JNIEnv *env, jobject bitmap) {
    env->CallVoidMethod(bitmap, env->GetMethodID(env->GetObjectClass(bitmap), "recycle", "()V"));
}

jobject processImage(JNIEnv *env, jclass, jlong, jobject in, jobject polygon, jint type) {
    return process(env, in, polygon, false, type);
}

jobject processImageF(JNIEnv *env, jclass, jlong, jobject in, jobject polygon, jint type) {
    return process(env, in, polygon, true, type);
}

jobject filterAndProcessImageFWithAdjustableParams(JNIEnv *env, jclass, jlong, jobject in, jobject polygon, jint type,
                                                   jint brightness, jint contrast, jint gamma) {
    return process(env, in, polygon, true, type, brightness, contrast, gamma);
}

jobject filterImageFWithAdjustableParams(JNIEnv *env, jclass, jlong, jobject in, jint type,
                                         jint brightness, jint contrast, jint gamma) {
    return process(env, in, nullptr, true, type, brightness, contrast, gamma);
}

jobject processImageAndRelease(JNIEnv *env, jclass, jlong, jobject in, jobject polygon, jint type) {
    jobject out = process(env, in, polygon, true, type);
    if (out) recycle(env, in);
    return out;
}

// Decodes through ContourDetector.createBitmapFromEncodedData, crops and filters, then scales the result
// down so that its longer side is maxDimension. Data that can't be decoded gives null.
jobject processImageAndScale(JNIEnv *env, jclass detector, jlong, jbyteArray data, jobject polygon, jint type,
                             jint maxDimension) {
    jobject in = env->CallStaticObjectMethod(
            detector, env->GetStaticMethodID(detector, "createBitmapFromEncodedData", "([B)" BMP), data);
    jobject out = env->ExceptionCheck() || !in ? nullptr : process(env, in, polygon, true, type);
    if (!out) return nullptr;
    recycle(env, in);
    int w = dimension(env, out, "getWidth"), h = dimension(env, out, "getHeight"), longer = max(w, h);
    if (longer <= maxDimension) return out;
    jclass b = env->GetObjectClass(out);
    jobject scaled = env->CallStaticObjectMethod(
            b, env->GetStaticMethodID(b, "createScaledBitmap", "(" BMP "IIZ)" BMP), out,
            (jint) max(1L, lround((double) w * maxDimension / longer)),
            (jint) max(1L, lround((double) h * maxDimension / longer)), JNI_TRUE);
    recycle(env, out);
    return scaled;
}

} // namespace

#define M(name, sig, fn) {(char *) name, (char *) sig, (void *) fn}

extern "C" JNIEXPORT void JNICALL Java_net_syvodor_snap_lib_detector_ContourDetector_registerNatives(JNIEnv *env, jclass c) {
    static const JNINativeMethod methods[] = {
        M("ctor", "()J", ctor),
        M("dtor", "(J)V", dtor),
        M("resetPolygonHistory", "(J)V", resetPolygonHistory),
        M("getPolygon", "(J)" LIST, getPolygon),
        M("getPolygonF", "(J)" LIST, getPolygonF),
        M("getDetectionScore", "(J)D", getDetectionScore),
        M("detect", "(J[BII)L" PKG "DetectionResult;", detectNV21),
        M("detect", "(J" BMP ")L" PKG "DetectionResult;", detectBitmap),
        M("processImage", "(J" BMP LIST "I)" BMP, processImage),
        M("processImageF", "(J" BMP LIST "I)" BMP, processImageF),
        M("filterAndProcessImageFWithAdjustableParams", "(J" BMP LIST "IIII)" BMP,
          filterAndProcessImageFWithAdjustableParams),
        M("filterImageFWithAdjustableParams", "(J" BMP "IIII)" BMP, filterImageFWithAdjustableParams),
        M("processImageAndScale", "(J[B" LIST "II)" BMP, processImageAndScale),
        M("processImageAndRelease", "(J" BMP LIST "I)" BMP, processImageAndRelease),
        M("getVerticalLines", "(J)" LIST, getVerticalLines),
        M("getHorizontalLines", "(J)" LIST, getHorizontalLines),
        M("setAcceptedSizeScore", "(JD)V", setAcceptedSizeScore),
        M("setAcceptedAngleScore", "(JD)V", setAcceptedAngleScore),
    };
    env->RegisterNatives(c, methods, sizeof(methods) / sizeof(methods[0]));
}
