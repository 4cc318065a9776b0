/*
 * Stand-in for the voimem-whisper native library (JNI for com.pelvatix.app.NativeWhisper):
 * checks the ggml magic of the model file and "transcribes" each voiced stretch of 16 kHz audio
 * as its dominant frequency, e.g. "440hz". Not the real Whisper engine.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define FRAME 320          /* 20 ms */
#define GATE 0.01          /* frame RMS that counts as voiced */
#define MAX_GAP 12         /* gaps of fewer than 12.5 frames (0.25 s) are merged */
#define MIN_FRAMES 5       /* stretches under 0.1 s are ignored */

typedef struct { unsigned magic; } Model;

typedef struct { char *data; size_t len, cap; } Buffer;

static void put(Buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (b->len + n + 1 > cap) cap *= 2;
        char *grown = realloc(b->data, cap);
        if (!grown) return;
        b->data = grown;
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void puts_(Buffer *b, const char *s) { put(b, s, strlen(s)); }

static void put_json_string(Buffer *b, const char *s) {
    char tmp[8];
    puts_(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { tmp[0] = '\\'; tmp[1] = (char) c; put(b, tmp, 2); }
        else if (c < 0x20) { snprintf(tmp, sizeof tmp, "\\u%04x", c); puts_(b, tmp); }
        else put(b, (const char *) &c, 1);
    }
    puts_(b, "\"");
}

/* Zero crossings (with hysteresis around the mean) of one voiced run: adds its half periods
 * and their span in samples. */
static void crossings(const float *x, long n, long *halves, long *span) {
    double mean = 0, power = 0;
    for (long i = 0; i < n; i++) mean += x[i];
    mean /= n;
    for (long i = 0; i < n; i++) power += (x[i] - mean) * (x[i] - mean);
    double h = 0.25 * sqrt(power / n);
    int state = 0;
    long count = 0, first = -1, last = -1;
    for (long i = 0; i < n; i++) {
        double v = x[i] - mean;
        int next = v > h ? 1 : v < -h ? -1 : state;
        if (next != state && state != 0) {
            if (count++ == 0) first = i;
            last = i;
        }
        state = next;
    }
    if (count >= 2) { *halves += count - 1; *span += last - first; }
}

static void put_row(Buffer *out, long rows, long a, long b, long hz, const char *language) {
    char row[160];
    snprintf(row, sizeof row, "%s{\"start\":%.3f,\"end\":%.3f,\"text\":\"%ldhz\"",
             rows ? "," : "", a / (double) RATE, b / (double) RATE, hz);
    puts_(out, row);
    if (language) { puts_(out, ",\"language\":"); put_json_string(out, language); }
    puts_(out, "}");
}

/* Builds the JSON rows for all voiced stretches; language may be NULL. */
static char *transcribe(const float *x, long n, const char *language) {
    Buffer out = {0};
    puts_(&out, "[");
    long frames = (n + FRAME - 1) / FRAME, rows = 0;
    char *voiced = calloc(frames + 1, 1);
    for (long f = 0; voiced && f < frames; f++) {
        long a = f * FRAME, b = a + FRAME < n ? a + FRAME : n;
        double sum = 0;
        for (long i = a; i < b; i++) sum += (double) x[i] * x[i];
        voiced[f] = sqrt(sum / (b - a)) > GATE;
    }
    long f = 0;
    while (voiced && f < frames) {
        if (!voiced[f]) { f++; continue; }
        /* A stretch runs from start to end (exclusive), swallowing gaps of up to MAX_GAP frames. */
        long start = f, end = f + 1, halves = 0, span = 0;
        for (f = end; f < frames && f - end <= MAX_GAP; f++) if (voiced[f]) end = f + 1;
        if (end - start < MIN_FRAMES) continue;
        /* The frequency counts only voiced runs, so merged gaps and DC offsets do not bias it. */
        for (long r = start; r < end;) {
            long s = r;
            while (r < end && voiced[r]) r++;
            long b = r * FRAME < n ? r * FRAME : n;
            if (r > s) crossings(x + s * FRAME, b - s * FRAME, &halves, &span);
            else r++;
        }
        long hz = span ? lround(halves * (double) RATE / (2.0 * span) / 10.0) * 10 : 0;
        long b = end * FRAME < n ? end * FRAME : n;
        put_row(&out, rows++, start * FRAME, b, hz, language);
        f = end;
    }
    free(voiced);
    puts_(&out, "]");
    return out.data;
}

static jbyteArray run(JNIEnv *env, jlong pointer, jfloatArray samples, jstring language) {
    if (pointer == 0) return NULL;
    const char *lang = language ? (*env)->GetStringUTFChars(env, language, NULL) : NULL;
    long n = samples ? (*env)->GetArrayLength(env, samples) : 0;
    float *x = n ? (*env)->GetFloatArrayElements(env, samples, NULL) : NULL;
    char *json = transcribe(x, x ? n : 0, lang);
    if (x) (*env)->ReleaseFloatArrayElements(env, samples, x, JNI_ABORT);
    if (lang) (*env)->ReleaseStringUTFChars(env, language, lang);
    if (!json) return NULL;
    jsize len = (jsize) strlen(json);
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) json);
    free(json);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_pelvatix_app_NativeWhisper_create(JNIEnv *env, jobject self, jstring path) {
    if (!path) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return 0;
    FILE *file = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!file) return 0;
    unsigned char b[4];
    size_t got = fread(b, 1, 4, file);
    fclose(file);
    unsigned magic = got == 4 ? b[0] | b[1] << 8 | b[2] << 16 | (unsigned) b[3] << 24 : 0;
    if (magic != 0x67676d6cu) return 0;
    Model *model = malloc(sizeof *model);
    if (!model) return 0;
    model->magic = magic;
    return (jlong) (intptr_t) model;
}

JNIEXPORT void JNICALL Java_com_pelvatix_app_NativeWhisper_destroy(JNIEnv *env, jobject self, jlong pointer) {
    free((Model *) (intptr_t) pointer);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvatix_app_NativeWhisper_decode(
        JNIEnv *env, jobject self, jlong pointer, jfloatArray samples, jint threads) {
    return run(env, pointer, samples, NULL);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvatix_app_NativeWhisper_decodeOffline(
        JNIEnv *env, jobject self, jlong pointer, jfloatArray samples, jint threads) {
    return run(env, pointer, samples, NULL);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvatix_app_NativeWhisper_decodeLanguage(
        JNIEnv *env, jobject self, jlong pointer, jfloatArray samples, jint threads, jstring language) {
    return run(env, pointer, samples, language);
}
