/*
 * Stand-in for libBKSwingTrace.so, the app's native swing (pose) tracer
 * (kr.velrovio.core.BKSwingTrace), which is not part of the tree. No pose is traced:
 * runPoseTrace writes the output video as a copy of the input in ten steps, reporting progress
 * after each through the Java callback BKSwingTrace.EventCallback(0, x, 1000) with x = 100 .. 1000
 * (per mille; Java posts x/10 of y/10, i.e. "10 / 100" .. "100 / 100"), and returns 1; after
 * stopPoseTrace it returns 0 at the next step. getAutoParameters fills fixed plain values.
 */
#include "bkstub.h"

struct trace {
    volatile int stop;
    char *key, *basedir;
};

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKSwingTrace_native_1init(JNIEnv *env, jobject thiz)
{
    bk_set_ctx(env, thiz, calloc(1, sizeof(struct trace)));
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKSwingTrace_native_1release(JNIEnv *env, jobject thiz)
{
    struct trace *t = bk_ctx(env, thiz);
    if (t == NULL)
        return;
    bk_set_ctx(env, thiz, NULL);
    free(t->key);
    free(t->basedir);
    free(t);
}

/* every frame compared in real time (sample rates 1, 5, 5), a reference every frame (intervals 1) */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKSwingTrace_getAutoParameters(JNIEnv *env, jobject thiz, jstring file,
        jlong t1, jlong t2, jlong t3, jlong t4, jobject info)
{
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "samplerate1", "I"), 1);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "refinterval1", "I"), 1);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "samplerate2", "I"), 5);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "refinterval2", "I"), 1);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "samplerate3", "I"), 5);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "refinterval3", "I"), 1);
    return 0;
}

/* called as (input video, output file, pose times 1..4 in ms, S_BKSWINGINFO); 1 = done */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKSwingTrace_runPoseTrace(JNIEnv *env, jobject thiz, jstring input, jstring output,
        jlong t1, jlong t2, jlong t3, jlong t4, jobject info)
{
    struct trace *t = bk_ctx(env, thiz);
    char *in = bk_strdup(env, input), *out = bk_strdup(env, output), buf[65536];
    FILE *fi = fopen(in, "rb"), *fo = fi ? fopen(out, "wb") : NULL;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "EventCallback", "(III)V");
    long size = 0, done = 0;
    size_t n;
    int step, ret = fo ? 1 : -1;
    free(in);
    free(out);
    t->stop = 0;
    if (fo) {
        fseek(fi, 0, SEEK_END);
        size = ftell(fi);
        rewind(fi);
    }
    for (step = 1; ret == 1 && step <= 10; step++) {
        long upto = size * step / 10;
        while (done < upto && (n = fread(buf, 1, upto - done < (long)sizeof(buf) ? (size_t)(upto - done) : sizeof(buf), fi)) > 0) {
            if (fwrite(buf, 1, n, fo) != n)
                ret = -1;
            done += n;
        }
        if (t->stop)
            ret = 0;
        else
            (*env)->CallStaticVoidMethod(env, cls, cb, 0, step * 100, 1000);
    }
    if (fo && fclose(fo) != 0)
        ret = -1;
    if (fi)
        fclose(fi);
    return ret;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKSwingTrace_stopPoseTrace(JNIEnv *env, jobject thiz)
{
    struct trace *t = bk_ctx(env, thiz);
    if (t != NULL)
        t->stop = 1;
}

/* called as (Android ID, "PRO" or "") */
JNIEXPORT void JNICALL Java_kr_velrovio_core_BKSwingTrace_setEncDecKey(JNIEnv *env, jobject thiz, jstring key, jstring basedir)
{
    struct trace *t = bk_ctx(env, thiz);
    free(t->key);
    free(t->basedir);
    t->key = bk_strdup(env, key);
    t->basedir = bk_strdup(env, basedir);
}

/* the watermark and mask bitmaps (or null) are not kept: nothing is drawn */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKSwingTrace_setWatermark(JNIEnv *env, jobject thiz, jobject bitmap)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKSwingTrace_setBitmask(JNIEnv *env, jobject thiz, jobject bitmap)
{
    return 0;
}
