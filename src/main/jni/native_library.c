/*
 * Art filter of the camera preview and the gallery.
 *
 * One core filters opaque ARGB pixels in place: a paint mode (1001..1018) recolours each pixel,
 * then an edge mode (10000..10003) marks the pixels whose average luminance gradient is above the
 * threshold. The preview's entry point first decodes its NV21 camera frame to ARGB.
 */
#include <jni.h>
#include <stdlib.h>
#include "mobile_instant_camera_ArtPreview.h"
#include "mobile_instant_ui_ImageAdapter.h"

#define CLAMP(v) ((v) < 0 ? 0 : ((v) > 255 ? 255 : (v)))
#define ARGB(r, g, b) ((jint) (0xFF000000u | ((unsigned) (r) << 16) | ((unsigned) (g) << 8) | (unsigned) (b)))

/* Tint colours of paint modes 1011..1017: orange, yellow, cyan, magenta, purple, teal, pink. */
static const int tints[7][3] = {
	{255, 150, 50}, {255, 235, 60}, {60, 225, 255}, {240, 60, 200},
	{140, 70, 255}, {40, 190, 150}, {255, 130, 180}
};

static int luma(int r, int g, int b) {
	return (77 * r + 150 * g + 29 * b) >> 8;
}

/* Recolour one pixel by the paint mode. Unknown modes leave it as it is. */
static jint paint(jint p, int mode) {
	int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
	int l = luma(r, g, b), t, u;
	switch (mode) {
	case 1001: /* colour: saturation raised by half */
		r = CLAMP(l + (r - l) * 3 / 2); g = CLAMP(l + (g - l) * 3 / 2); b = CLAMP(l + (b - l) * 3 / 2);
		break;
	case 1002: /* white: half way to white */
		r = (r + 255) / 2; g = (g + 255) / 2; b = (b + 255) / 2;
		break;
	case 1003: /* invert */
		r = 255 - r; g = 255 - g; b = 255 - b;
		break;
	case 1004: /* red tones */
		r = l; g = l / 4; b = l / 4;
		break;
	case 1005: /* green tones */
		r = l / 4; g = l; b = l / 4;
		break;
	case 1006: /* blue tones */
		r = l / 4; g = l / 4; b = l;
		break;
	case 1007: /* gray */
		r = g = b = l;
		break;
	case 1008: /* sepia */
		t = r; u = g;
		r = CLAMP((393 * t + 769 * u + 189 * b) / 1000);
		g = CLAMP((349 * t + 686 * u + 168 * b) / 1000);
		b = CLAMP((272 * t + 534 * u + 131 * b) / 1000);
		break;
	case 1009: /* vintage: faded, warm, low contrast */
		r = 64 + r * 5 / 8; g = 48 + g * 5 / 8; b = 32 + b / 2;
		break;
	case 1010: /* enhance: contrast stretched by half around the middle */
		r = CLAMP((r - 128) * 3 / 2 + 128); g = CLAMP((g - 128) * 3 / 2 + 128); b = CLAMP((b - 128) * 3 / 2 + 128);
		break;
	case 1011: case 1012: case 1013: case 1014: case 1015: case 1016: case 1017: /* tints */
		t = mode - 1011;
		r = l * tints[t][0] / 255; g = l * tints[t][1] / 255; b = l * tints[t][2] / 255;
		break;
	default: /* 1018 and unknown modes: the original */
		break;
	}
	return ARGB(r, g, b);
}

/* Filter opaque ARGB pixels in place. */
static void filter(int width, int height, jint *pixels, int paintMode, int edgeMode, int threshold) {
	int x, y, size = width * height;
	unsigned char *lum;
	int edges = edgeMode >= 10001 && edgeMode <= 10003;

	lum = edges ? malloc(size > 0 ? size : 1) : NULL;
	if (lum != NULL)
		for (x = 0; x < size; x++)
			lum[x] = (unsigned char) luma((pixels[x] >> 16) & 0xFF, (pixels[x] >> 8) & 0xFF, pixels[x] & 0xFF);

	for (x = 0; x < size; x++)
		pixels[x] = paint(pixels[x], paintMode);
	if (lum == NULL)
		return;

	for (y = 0; y < height; y++) {
		int up = (y > 0 ? y - 1 : y) * width, down = (y < height - 1 ? y + 1 : y) * width, row = y * width;
		for (x = 0; x < width; x++) {
			int left = x > 0 ? x - 1 : x, right = x < width - 1 ? x + 1 : x;
			/* Sobel gradients divided by 4: the average difference across the pixel. */
			int gx = (lum[up + right] + 2 * lum[row + right] + lum[down + right]
					- lum[up + left] - 2 * lum[row + left] - lum[down + left]) / 4;
			int gy = (lum[down + left] + 2 * lum[down + x] + lum[down + right]
					- lum[up + left] - 2 * lum[up + x] - lum[up + right]) / 4;
			int edge = abs(gx) + abs(gy) > threshold;
			jint *p = &pixels[row + x];
			int r = (*p >> 16) & 0xFF, g = (*p >> 8) & 0xFF, b = *p & 0xFF, m;
			switch (edgeMode) {
			case 10001: /* cartoon: dark outlines over the picture */
				if (edge)
					*p = ARGB(0, 0, 0);
				break;
			case 10002: /* sketch: dark lines on white */
				*p = edge ? ARGB(0, 0, 0) : ARGB(255, 255, 255);
				break;
			default: /* 10003, neon: the lines in the picture's colours at full brightness, on black */
				m = r > g ? (r > b ? r : b) : (g > b ? g : b);
				if (!edge)
					*p = ARGB(0, 0, 0);
				else if (m == 0)
					*p = ARGB(255, 255, 255);
				else
					*p = ARGB(r * 255 / m, g * 255 / m, b * 255 / m);
				break;
			}
		}
	}
	free(lum);
}

/* Decode an NV21 frame (luma, then interleaved V/U at half resolution) with BT.601. */
static void decodeNV21(int width, int height, const jbyte *nv21, jint *out) {
	int x, y, size = width * height;
	for (y = 0; y < height; y++) {
		const unsigned char *vu = (const unsigned char *) nv21 + size + (y >> 1) * width;
		for (x = 0; x < width; x++) {
			int Y = ((const unsigned char *) nv21)[y * width + x] - 16;
			int v = vu[x & ~1] - 128, u = vu[(x & ~1) + 1] - 128;
			int r, g, b;
			if (Y < 0)
				Y = 0;
			r = 1192 * Y + 1634 * v;
			g = 1192 * Y - 833 * v - 400 * u;
			b = 1192 * Y + 2066 * u;
			r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
			g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
			b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
			out[y * width + x] = ARGB(r >> 10, g >> 10, b >> 10);
		}
	}
}

JNIEXPORT void JNICALL Java_mobile_instant_camera_ArtPreview_ImageFilter(JNIEnv *env, jobject obj,
		jint width, jint height, jbyteArray frame, jintArray outPixels, jint paintMode, jint edgeMode, jint threshold) {
	jbyte *nv21 = (*env)->GetByteArrayElements(env, frame, NULL);
	jint *out = (*env)->GetIntArrayElements(env, outPixels, NULL);
	decodeNV21(width, height, nv21, out);
	filter(width, height, out, paintMode, edgeMode, threshold);
	(*env)->ReleaseIntArrayElements(env, outPixels, out, 0);
	(*env)->ReleaseByteArrayElements(env, frame, nv21, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_mobile_instant_ui_ImageAdapter_ImageFilter(JNIEnv *env, jobject obj,
		jint width, jint height, jintArray pixels, jintArray outPixels, jint paintMode, jint edgeMode, jint threshold) {
	jint *out = (*env)->GetIntArrayElements(env, outPixels, NULL);
	(*env)->GetIntArrayRegion(env, pixels, 0, width * height, out);
	filter(width, height, out, paintMode, edgeMode, threshold);
	(*env)->ReleaseIntArrayElements(env, outPixels, out, 0);
}
