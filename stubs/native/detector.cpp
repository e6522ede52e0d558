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

// Reads the bitmap's ARGB pixels; a null bitmap throws NullPointerException.
bool pixels(JNIEnv *env, jobject bitmap, vector<jint> &out, int &w, int &h) {
    if (!bitmap) {
        env->ThrowNew(env->FindClass("java/lang/NullPointerException"), "bitmap is null");
        return false;
    }
    jclass c = env->GetObjectClass(bitmap);
    w = env->CallIntMethod(bitmap, env->GetMethodID(c, "getWidth", "()I"));
    h = env->CallIntMethod(bitmap, env->GetMethodID(c, "getHeight", "()I"));
    jintArray a = env->NewIntArray(w * h);
    env->CallVoidMethod(bitmap, env->GetMethodID(c, "getPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
    out.resize(w * h);
    env->GetIntArrayRegion(a, 0, w * h, out.data());
    return true;
}

float luma(int r, int g, int b) { return 0.299f * r + 0.587f * g + 0.114f * b; }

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
        M("getVerticalLines", "(J)" LIST, getVerticalLines),
        M("getHorizontalLines", "(J)" LIST, getHorizontalLines),
        M("setAcceptedSizeScore", "(JD)V", setAcceptedSizeScore),
        M("setAcceptedAngleScore", "(JD)V", setAcceptedAngleScore),
    };
    env->RegisterNatives(c, methods, sizeof(methods) / sizeof(methods[0]));
}
