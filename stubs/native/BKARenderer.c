/*
 * Stand-in for libBKARenderer.so, the app's native OpenAL audio output behind
 * kr.velrovio.core.BKARenderAL, which is not part of the tree. No sound is played: the object
 * keeps an empty state behind mNativeContext (BKCore.attachRendererA is handed the object).
 */
#include "bkstub.h"

struct arender {
    int stopped;
};

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKARenderAL_native_1init(JNIEnv *env, jobject thiz)
{
    bk_set_ctx(env, thiz, calloc(1, sizeof(struct arender)));
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKARenderAL_native_1release(JNIEnv *env, jobject thiz)
{
    free(bk_ctx(env, thiz));
    bk_set_ctx(env, thiz, NULL);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKARenderAL_stop(JNIEnv *env, jobject thiz)
{
    struct arender *a = bk_ctx(env, thiz);
    if (a != NULL)
        a->stopped = 1;
}
