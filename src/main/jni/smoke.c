/*
 * The native library "smoke" that de.calrator.msp.effects.NativeSmoke loads: the members that
 * SmokeEffect (canvas) and SmokeEffectGL (OpenGL) call.
 *
 * Grids are 129 x 129 cells (127 interior cells and a border on each side); the last argument of
 * the solver calls is the row stride. Fields are indexed field[i * stride + j] with i along the
 * screen's x axis, as SmokeEffect.setForceArea writes them; mask bytes and ripple heights are
 * row-major images, mask[y * width + x].
 */
#include <jni.h>
#include <stdlib.h>

#define JNI(name) Java_de_calrator_msp_effects_NativeSmoke_##name
#define IX(i, j) ((i) * w + (j))

/* Density loses this share a step in advect, so smoke fades once no more is added. */
#define DENSITY_KEEP 0.99f

/* Fixed cover colours 0..5 (red, green, blue, bright, normal and dark gray), as the renderer has them. */
static const int fixedColors[] = { 0xff0000, 0x00ff00, 0x0000ff, 0xcccccc, 0x999999, 0x777777 };

/* ---------------------------------------------------------------- smoke simulation */

/* Sets count cells from start on to value. */
JNIEXPORT void JNICALL JNI(fillArray)(JNIEnv *env, jclass cls, jfloatArray array, jint start,
		jfloat value, jint count) {
	jfloat *d = (*env)->GetFloatArrayElements(env, array, NULL);
	for (int i = start; i < start + count; i++) d[i] = value;
	(*env)->ReleaseFloatArrayElements(env, array, d, 0);
}

JNIEXPORT void JNICALL JNI(addSource)(JNIEnv *env, jclass cls, jfloatArray xa, jfloatArray sa,
		jfloat dt, jint size) {
	jfloat *x = (*env)->GetFloatArrayElements(env, xa, NULL);
	jfloat *s = (*env)->GetFloatArrayElements(env, sa, NULL);
	for (int i = 0; i < size; i++) x[i] += dt * s[i];
	(*env)->ReleaseFloatArrayElements(env, sa, s, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xa, x, 0);
}

/* Border cells mirror their inner neighbour; b 1 negates the x velocity at the x walls, b 2 the
 * y velocity at the y walls, so nothing flows out. */
static void setBnd(int b, float *x, int n, int w) {
	for (int k = 1; k <= n; k++) {
		x[IX(0, k)] = b == 1 ? -x[IX(1, k)] : x[IX(1, k)];
		x[IX(n + 1, k)] = b == 1 ? -x[IX(n, k)] : x[IX(n, k)];
		x[IX(k, 0)] = b == 2 ? -x[IX(k, 1)] : x[IX(k, 1)];
		x[IX(k, n + 1)] = b == 2 ? -x[IX(k, n)] : x[IX(k, n)];
	}
	x[IX(0, 0)] = 0.5f * (x[IX(1, 0)] + x[IX(0, 1)]);
	x[IX(0, n + 1)] = 0.5f * (x[IX(1, n + 1)] + x[IX(0, n)]);
	x[IX(n + 1, 0)] = 0.5f * (x[IX(n, 0)] + x[IX(n + 1, 1)]);
	x[IX(n + 1, n + 1)] = 0.5f * (x[IX(n, n + 1)] + x[IX(n + 1, n)]);
}

/* Gauss-Seidel relaxation of x = (x0 + a * (sum of the four neighbours)) / c. */
static void linSolve(int b, float *x, const float *x0, float a, float c, int iter, int n, int w) {
	for (int k = 0; k < iter; k++) {
		for (int i = 1; i <= n; i++) {
			for (int j = 1; j <= n; j++) {
				x[IX(i, j)] = (x0[IX(i, j)] + a * (x[IX(i - 1, j)] + x[IX(i + 1, j)]
						+ x[IX(i, j - 1)] + x[IX(i, j + 1)])) / c;
			}
		}
		setBnd(b, x, n, w);
	}
}

JNIEXPORT void JNICALL JNI(setBnd)(JNIEnv *env, jclass cls, jint b, jfloatArray xa, jint n, jint w) {
	jfloat *x = (*env)->GetFloatArrayElements(env, xa, NULL);
	setBnd(b, x, n, w);
	(*env)->ReleaseFloatArrayElements(env, xa, x, 0);
}

JNIEXPORT void JNICALL JNI(diffuse)(JNIEnv *env, jclass cls, jint b, jfloatArray xa, jfloatArray x0a,
		jfloat diff, jfloat dt, jint iter, jint n, jint w) {
	jfloat *x = (*env)->GetFloatArrayElements(env, xa, NULL);
	jfloat *x0 = (*env)->GetFloatArrayElements(env, x0a, NULL);
	float a = dt * diff * n * n;
	linSolve(b, x, x0, a, 1 + 4 * a, iter, n, w);
	(*env)->ReleaseFloatArrayElements(env, x0a, x0, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xa, x, 0);
}

/* Makes the velocity field mass conserving: p (pressure) and div are scratch fields. */
JNIEXPORT void JNICALL JNI(project)(JNIEnv *env, jclass cls, jfloatArray ua, jfloatArray va,
		jfloatArray pa, jfloatArray diva, jint iter, jint n, jint w) {
	jfloat *u = (*env)->GetFloatArrayElements(env, ua, NULL);
	jfloat *v = (*env)->GetFloatArrayElements(env, va, NULL);
	jfloat *p = (*env)->GetFloatArrayElements(env, pa, NULL);
	jfloat *div = (*env)->GetFloatArrayElements(env, diva, NULL);
	float h = 1.0f / n;
	for (int i = 1; i <= n; i++) {
		for (int j = 1; j <= n; j++) {
			div[IX(i, j)] = -0.5f * h * (u[IX(i + 1, j)] - u[IX(i - 1, j)] + v[IX(i, j + 1)] - v[IX(i, j - 1)]);
			p[IX(i, j)] = 0;
		}
	}
	setBnd(0, div, n, w);
	setBnd(0, p, n, w);
	linSolve(0, p, div, 1, 4, iter, n, w);
	for (int i = 1; i <= n; i++) {
		for (int j = 1; j <= n; j++) {
			u[IX(i, j)] -= 0.5f * (p[IX(i + 1, j)] - p[IX(i - 1, j)]) / h;
			v[IX(i, j)] -= 0.5f * (p[IX(i, j + 1)] - p[IX(i, j - 1)]) / h;
		}
	}
	setBnd(1, u, n, w);
	setBnd(2, v, n, w);
	(*env)->ReleaseFloatArrayElements(env, diva, div, 0);
	(*env)->ReleaseFloatArrayElements(env, pa, p, 0);
	(*env)->ReleaseFloatArrayElements(env, va, v, 0);
	(*env)->ReleaseFloatArrayElements(env, ua, u, 0);
}

/* Semi-Lagrangian transport: each cell takes the value found where the flow brought it from. */
JNIEXPORT void JNICALL JNI(advect)(JNIEnv *env, jclass cls, jint b, jfloatArray da, jfloatArray d0a,
		jfloatArray ua, jfloatArray va, jfloat dt, jint n, jint w) {
	jfloat *d = (*env)->GetFloatArrayElements(env, da, NULL);
	jfloat *d0 = (*env)->GetFloatArrayElements(env, d0a, NULL);
	jfloat *u = (*env)->GetFloatArrayElements(env, ua, NULL);
	jfloat *v = (*env)->GetFloatArrayElements(env, va, NULL);
	float dt0 = dt * n;
	float keep = b == 0 ? DENSITY_KEEP : 1.0f;
	for (int i = 1; i <= n; i++) {
		for (int j = 1; j <= n; j++) {
			float x = i - dt0 * u[IX(i, j)];
			float y = j - dt0 * v[IX(i, j)];
			if (x < 0.5f) x = 0.5f;
			if (x > n + 0.5f) x = n + 0.5f;
			if (y < 0.5f) y = 0.5f;
			if (y > n + 0.5f) y = n + 0.5f;
			int i0 = (int) x, j0 = (int) y;
			float s1 = x - i0, s0 = 1 - s1, t1 = y - j0, t0 = 1 - t1;
			d[IX(i, j)] = keep * (s0 * (t0 * d0[IX(i0, j0)] + t1 * d0[IX(i0, j0 + 1)])
					+ s1 * (t0 * d0[IX(i0 + 1, j0)] + t1 * d0[IX(i0 + 1, j0 + 1)]));
		}
	}
	setBnd(b, d, n, w);
	(*env)->ReleaseFloatArrayElements(env, va, v, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, ua, u, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, d0a, d0, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, da, d, 0);
}

/* ---------------------------------------------------------------- masks */

/* tox and toy are the count of cells to draw across and down, maxf the last gradient index.
 * Cell (x, y) of the mask, from 1 on, takes the brightest channel of the gradient colour for
 * density * maxf. Returns the count of drawn cells that came out empty. */
JNIEXPORT jint JNICALL JNI(makeDrawMap)(JNIEnv *env, jclass cls, jfloatArray mapa, jintArray gradienta,
		jint gradientWidth, jbyteArray bwa, jint w, jint h, jint tox, jint toy, jint maxf) {
	jfloat *map = (*env)->GetFloatArrayElements(env, mapa, NULL);
	jint *gradient = (*env)->GetIntArrayElements(env, gradienta, NULL);
	jbyte *bw = (*env)->GetByteArrayElements(env, bwa, NULL);
	int empty = 0;
	for (int y = 1; y <= toy && y < h; y++) {
		for (int x = 1; x <= tox && x < w; x++) {
			int f = (int) (map[IX(x, y)] * maxf);
			if (f < 0) f = 0;
			if (f > maxf) f = maxf;
			if (f >= gradientWidth) f = gradientWidth - 1;
			int c = gradient[f], m = c & 0xff;
			if (((c >> 8) & 0xff) > m) m = (c >> 8) & 0xff;
			if (((c >> 16) & 0xff) > m) m = (c >> 16) & 0xff;
			bw[y * w + x] = (jbyte) m;
			if (m == 0) empty++;
		}
	}
	(*env)->ReleaseByteArrayElements(env, bwa, bw, 0);
	(*env)->ReleaseIntArrayElements(env, gradienta, gradient, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, mapa, map, JNI_ABORT);
	return empty;
}

/* count heights of ripple from offset on become mask bytes, |height| up to 255. Returns the
 * count of zero heights. */
JNIEXPORT jint JNICALL JNI(makeWaterHeightMapByte)(JNIEnv *env, jclass cls, jshortArray ripplea,
		jbyteArray maska, jint offset, jint count) {
	jshort *ripple = (*env)->GetShortArrayElements(env, ripplea, NULL);
	jbyte *mask = (*env)->GetByteArrayElements(env, maska, NULL);
	int zero = 0;
	for (int i = 0; i < count; i++) {
		int a = abs(ripple[offset + i]);
		if (a == 0) zero++;
		mask[i] = (jbyte) (a > 255 ? 255 : a);
	}
	(*env)->ReleaseByteArrayElements(env, maska, mask, 0);
	(*env)->ReleaseShortArrayElements(env, ripplea, ripple, JNI_ABORT);
	return zero;
}

/* The two halves of ripple start at from and to. One ripple step: each inner cell of the to half
 * becomes half the sum of its four neighbours in the from half, less its own older value, then
 * loses a sixteenth so that the rings die out. */
JNIEXPORT void JNICALL JNI(drawWaterInterpolation)(JNIEnv *env, jclass cls, jshortArray ripplea,
		jint from, jint to, jint w, jint h) {
	jshort *ripple = (*env)->GetShortArrayElements(env, ripplea, NULL);
	jshort *src = ripple + from, *dst = ripple + to;
	for (int y = 1; y < h - 1; y++) {
		for (int x = 1; x < w - 1; x++) {
			int i = y * w + x;
			int v = ((src[i - 1] + src[i + 1] + src[i - w] + src[i + w]) >> 1) - dst[i];
			v = v * 15 / 16;
			if (v > 32767) v = 32767;
			if (v < -32768) v = -32768;
			dst[i] = (jshort) v;
		}
	}
	(*env)->ReleaseShortArrayElements(env, ripplea, ripple, 0);
}

/* Painted cells hold 512. Every other inner cell gets 96 for each painted cell beside it, which
 * softens the edge; painted cells stay, so running it again gives the same result. */
JNIEXPORT void JNICALL JNI(makeFastFingerPaintAntialiasing)(JNIEnv *env, jclass cls, jshortArray ripplea,
		jint w, jint h) {
	jshort *r = (*env)->GetShortArrayElements(env, ripplea, NULL);
	for (int y = 1; y < h - 1; y++) {
		for (int x = 1; x < w - 1; x++) {
			int i = y * w + x;
			if (r[i] >= 512) continue;
			r[i] = (jshort) (96 * ((r[i - 1] >= 512) + (r[i + 1] >= 512) + (r[i - w] >= 512) + (r[i + w] >= 512)));
		}
	}
	(*env)->ReleaseShortArrayElements(env, ripplea, r, 0);
}

/* The top left 128 x 128 cells of the 129-wide mask become a white RGBA texture with the mask in
 * alpha. */
JNIEXPORT void JNICALL JNI(make128TransTexture)(JNIEnv *env, jclass cls, jbyteArray maska, jobject buffer) {
	unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
	jbyte *mask = (*env)->GetByteArrayElements(env, maska, NULL);
	for (int y = 0; y < 128; y++) {
		for (int x = 0; x < 128; x++) {
			unsigned char *p = out + 4 * (y * 128 + x);
			p[0] = p[1] = p[2] = 0xff;
			p[3] = (unsigned char) mask[y * 129 + x];
		}
	}
	(*env)->ReleaseByteArrayElements(env, maska, mask, JNI_ABORT);
}

/* ---------------------------------------------------------------- canvas frames */

/* Scales the mask bilinearly (16.16 fixed point) to w2 x h2 and shows the secret picture where it
 * is full and the cover where it is empty: the cover picture when cover is given, else the
 * colour. The frame goes into the Bitmap through setPixels. */
static void drawFrame(JNIEnv *env, jbyteArray maska, jintArray secreta, jobject bitmap,
		jintArray covera, int color, int w, int h, int w2, int h2) {
	if (bitmap == NULL || (*env)->GetArrayLength(env, secreta) < w2 * h2) return;
	jbyte *mask = (*env)->GetByteArrayElements(env, maska, NULL);
	jint *secret = (*env)->GetIntArrayElements(env, secreta, NULL);
	jint *cover = covera ? (*env)->GetIntArrayElements(env, covera, NULL) : NULL;
	jintArray outa = (*env)->NewIntArray(env, w2 * h2);
	jint *out = (*env)->GetIntArrayElements(env, outa, NULL);
	long long xRatio = ((long long) (w - 1) << 16) / w2, yRatio = ((long long) (h - 1) << 16) / h2;
	for (int i = 0; i < h2; i++) {
		long long y = i * yRatio;
		int yr = (int) (y >> 16);
		long long yd = y & 0xffff, yd1 = 65536 - yd;
		for (int j = 0; j < w2; j++) {
			long long x = j * xRatio;
			int xr = (int) (x >> 16), index = yr * w + xr;
			long long xd = x & 0xffff, xd1 = 65536 - xd;
			int a = (unsigned char) mask[index], b = (unsigned char) mask[index + 1];
			int c = (unsigned char) mask[index + w], d = (unsigned char) mask[index + w + 1];
			int alpha = (int) ((a * xd1 * yd1 + b * xd * yd1 + c * yd * xd1 + d * xd * yd) >> 32);
			int o = i * w2 + j;
			int s = secret[o], t = cover ? cover[o] : color, p = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int sc = (s >> shift) & 0xff, tc = (t >> shift) & 0xff;
				p |= ((sc * alpha + tc * (255 - alpha)) / 255) << shift;
			}
			out[o] = (jint) (0xff000000u | (unsigned) p);
		}
	}
	(*env)->ReleaseIntArrayElements(env, outa, out, 0);
	if (cover) (*env)->ReleaseIntArrayElements(env, covera, cover, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, secreta, secret, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, maska, mask, JNI_ABORT);
	jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, setPixels, outa, 0, w2, 0, 0, w2, h2);
	(*env)->DeleteLocalRef(env, outa);
}

/* Cover picture: coverPixels holds its pixels, frame-sized like the secret's. The buffer argument
 * is not used: the canvas wallpaper draws through the Bitmap. */
JNIEXPORT void JNICALL JNI(resizeBilinearImageByteWithDraw)(JNIEnv *env, jclass cls, jbyteArray mask,
		jintArray secret, jobject buffer, jobject bitmap, jintArray cover, jint w, jint h, jint w2, jint h2) {
	drawFrame(env, mask, secret, bitmap, cover, 0, w, h, w2, h2);
}

/* Own colour: the cover is one colour. */
JNIEXPORT void JNICALL JNI(resizeBilinearColorIntWithDraw)(JNIEnv *env, jclass cls, jbyteArray mask,
		jintArray secret, jobject buffer, jobject bitmap, jint color, jint w, jint h, jint w2, jint h2) {
	drawFrame(env, mask, secret, bitmap, NULL, color & 0xffffff, w, h, w2, h2);
}

/* Fixed colour 0..5; any other number gives black, as in the renderer. */
JNIEXPORT void JNICALL JNI(resizeBilinearGrayIntWithDraw)(JNIEnv *env, jclass cls, jbyteArray mask,
		jintArray secret, jobject buffer, jobject bitmap, jint fixed, jint w, jint h, jint w2, jint h2) {
	drawFrame(env, mask, secret, bitmap, NULL, fixed >= 0 && fixed < 6 ? fixedColors[fixed] : 0, w, h, w2, h2);
}
