/*
 * Stand-in for libBKCoreWriter.so, the app's native video writer (kr.velrovio.core.BKCoreWriter:
 * encodes frames into a video file), which is not part of the tree. Nothing is encoded: load
 * opens the file and keeps the settings, addFrame appends the frame bytes as they are, stop
 * closes it.
 */
#include "bkstub.h"

struct writer {
    FILE *f;
    int enctype, width, height, fps, bitrate, frames;
};

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCoreWriter_native_1init(JNIEnv *env, jobject thiz)
{
    bk_set_ctx(env, thiz, calloc(1, sizeof(struct writer)));
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCoreWriter_native_1release(JNIEnv *env, jobject thiz)
{
    struct writer *w = bk_ctx(env, thiz);
    if (w == NULL)
        return;
    if (w->f)
        fclose(w->f);
    free(w);
    bk_set_ctx(env, thiz, NULL);
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreWriter_load(JNIEnv *env, jobject thiz, jstring file, jint enctype,
                                                                jint width, jint height, jint fps, jint bitrate)
{
    struct writer *w = bk_ctx(env, thiz);
    char *path = bk_strdup(env, file);
    if (w->f)
        fclose(w->f);
    w->f = fopen(path, "wb");
    w->enctype = enctype;
    w->width = width;
    w->height = height;
    w->fps = fps;
    w->bitrate = bitrate;
    w->frames = 0;
    if (w->f) {
        jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "strFilename", "Ljava/lang/String;");
        (*env)->SetObjectField(env, thiz, f, (*env)->NewStringUTF(env, path));
    }
    free(path);
    return w->f ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreWriter_addFrame(JNIEnv *env, jobject thiz, jbyteArray data)
{
    struct writer *w = bk_ctx(env, thiz);
    jsize n;
    jbyte *p;
    if (w->f == NULL)
        return -1;
    n = (*env)->GetArrayLength(env, data);
    p = (*env)->GetByteArrayElements(env, data, NULL);
    if (fwrite(p, 1, n, w->f) != (size_t)n)
        n = -1;
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    if (n < 0)
        return -1;
    return ++w->frames;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCoreWriter_stop(JNIEnv *env, jobject thiz)
{
    struct writer *w = bk_ctx(env, thiz);
    int ret = 0;
    if (w->f)
        ret = fclose(w->f) ? -1 : 0;
    w->f = NULL;
    return ret;
}
