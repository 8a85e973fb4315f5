/*
 * Stand-in for libBKCoreReader.so, the app's native frame reader (kr.velrovio.core.BKCoreReader:
 * decodes a video's frames into RGBA buffers), which is not part of the tree. Nothing is decoded:
 * load reads duration, picture size and rotation as BKCore does (mp4/mov moov box, else a one
 * minute 1280x720 clip) and getFrame hands out black frames at 30 fps, in reverse order when
 * loaded with reverse != 0, writing each frame's time (ms) to lLastPTS; -1 after the last.
 */
#include "bkstub.h"

struct reader {
    struct bk_mp4info mi;
    int frames, next, reverse;
    char *key;
};

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCoreReader_native_1init(JNIEnv *env, jobject thiz)
{
    bk_set_ctx(env, thiz, calloc(1, sizeof(struct reader)));
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCoreReader_native_1release(JNIEnv *env, jobject thiz)
{
    struct reader *r = bk_ctx(env, thiz);
    if (r == NULL)
        return;
    free(r->key);
    free(r);
    bk_set_ctx(env, thiz, NULL);
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreReader_load(JNIEnv *env, jobject thiz, jstring file, jint reverse)
{
    struct reader *r = bk_ctx(env, thiz);
    char *path = bk_strdup(env, file);
    FILE *f = fopen(path, "rb");
    memset(&r->mi, 0, sizeof(r->mi));
    if (bk_probe_mp4(path, &r->mi) != 0)
        r->mi.duration_ms = 60000;
    if (r->mi.width <= 0 || r->mi.height <= 0) {
        r->mi.width = 1280;
        r->mi.height = 720;
    }
    free(path);
    if (f == NULL)
        return -1;
    fclose(f);
    r->frames = (int)(r->mi.duration_ms * 30 / 1000);
    r->next = 0;
    r->reverse = reverse;
    return 0;
}

/* fills pixel (RGBA) with a black frame; its time in ms, -1 after the last frame */
JNIEXPORT jlong JNICALL Java_kr_velrovio_core_BKCoreReader_getFrame(JNIEnv *env, jobject thiz, jbyteArray pixel)
{
    struct reader *r = bk_ctx(env, thiz);
    jlong pts;
    jsize n;
    jbyte *p;
    int i;
    if (r->next >= r->frames)
        return -1;
    pts = (jlong)(r->reverse ? r->frames - 1 - r->next : r->next) * 1000 / 30;
    r->next++;
    n = (*env)->GetArrayLength(env, pixel);
    p = (*env)->GetByteArrayElements(env, pixel, NULL);
    for (i = 0; i < n; i++)
        p[i] = (i & 3) == 3 ? (jbyte)0xFF : 0;
    (*env)->ReleaseByteArrayElements(env, pixel, p, 0);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "lLastPTS", "J"), pts);
    return pts;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreReader_stop(JNIEnv *env, jobject thiz)
{
    struct reader *r = bk_ctx(env, thiz);
    r->frames = r->next = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreReader_getLengthVideoFrame(JNIEnv *env, jobject thiz)
{
    return ((struct reader *)bk_ctx(env, thiz))->frames;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreReader_getWidth(JNIEnv *env, jobject thiz)
{
    return ((struct reader *)bk_ctx(env, thiz))->mi.width;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreReader_getHeight(JNIEnv *env, jobject thiz)
{
    return ((struct reader *)bk_ctx(env, thiz))->mi.height;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreReader_getRotate(JNIEnv *env, jobject thiz)
{
    return ((struct reader *)bk_ctx(env, thiz))->mi.rotation;
}

JNIEXPORT jfloat JNICALL Java_kr_velrovio_core_BKCoreReader_getFrameRate(JNIEnv *env, jobject thiz)
{
    return 30.0f;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCoreReader_setEncDecKey(JNIEnv *env, jobject thiz, jstring key)
{
    struct reader *r = bk_ctx(env, thiz);
    free(r->key);
    r->key = bk_strdup(env, key);
}
