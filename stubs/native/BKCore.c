/*
 * Stand-in for libBKCore.so, the app's native player engine (kr.velrovio.core.BKCore: FFmpeg
 * decoding into the BKVRenderGL/BKARenderAL renderers, play speed, seek, frame step, A-B section
 * replay, recording, repacking, thumbnails), which is not part of the tree.
 *
 * Nothing is decoded or drawn. Each BKCore keeps a play clock behind its mNativeContext:
 *   startFile   loads: keeps the path and reads duration, picture size and rotation from the
 *               file's moov box when it is an mp4/mov; any other file or URL gets PLAIN_DURATION_MS
 *               and PLAIN_W x PLAIN_H. Status PLAYING at speed 1.0 from 0 ms.
 *   position    advances by (elapsed wall time x speed) while PLAYING; it stops at either end of
 *               the file (status ENDPOS) or, with a section set, loops inside it (type 1: back to
 *               the start; type 2: back and forth, the speed changing sign at each end).
 *   setPlaySpeed 0 pauses (PAUSE), any other speed plays (PLAYING), negative plays backwards;
 *               every speed change is reported through BKCore.SEventCallback(2, speed x 100).
 *   seekTime    sets the position in ms (clamped to the file); moveStep pauses and moves one
 *               frame (FRAME_MS) per step, and so does the renderer's moveFrame on the texture
 *               this core shows (startFile tells the attached renderer how).
 *   stopFile    STOPPED at 0 ms.
 * getStatus/getCurrentTime/getPlaySpeed/getSectionReplayType/isREC report that state.
 */
#include "bkstub.h"
#include <math.h>
#include <pthread.h>
#include <time.h>

enum { ST_NOTLOAD = 0, ST_STOPPED = 2, ST_ENDPOS = 3, ST_PLAYING = 4, ST_PAUSE = 5 };

#define PLAIN_DURATION_MS 60000   /* files that are not a readable mp4 play for one minute */
#define PLAIN_W 1280
#define PLAIN_H 720
#define FRAME_MS (1000.0 / 30)    /* frame step at 30 fps */

struct core {
    pthread_mutex_t lock;
    int index;                    /* core index given to setConfigure: the texture it feeds */
    struct bk_vrender *vr;        /* renderer given to attachRendererV */
    char *file, *recfile, *deckey, *prokey;
    struct bk_mp4info mi;
    int is_mp4;
    int status;
    float speed;
    double pos, clock;            /* position (ms) at monotonic time clock (ms) */
    int sec_type;                 /* section replay type, -1 = none */
    int64_t sec_a, sec_b;
    int rec, lockbuf;
    int speed_event;              /* speed changed: report it on leaving */
};

static double now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

/* brings pos up to now */
static void settle(struct core *c)
{
    double now = now_ms(), p;
    if (c->status == ST_PLAYING && c->speed != 0) {
        p = c->pos + (now - c->clock) * c->speed;
        if (c->sec_type >= 0 && c->sec_b > c->sec_a) {
            double a = (double)c->sec_a, len = (double)(c->sec_b - c->sec_a);
            if (c->sec_type == 2) {
                double d = fmod(p - a, 2 * len);
                long bounces = (long)floor((p - a) / len);
                if (d < 0)
                    d += 2 * len;
                p = d <= len ? a + d : a + 2 * len - d;
                if (bounces & 1) {
                    c->speed = -c->speed;
                    c->speed_event = 1;
                }
            } else if (p > a + len || p < a) {
                double d = fmod(p - a, len);
                p = a + (d < 0 ? d + len : d);
            }
        } else if (p >= (double)c->mi.duration_ms || p <= 0) {
            p = p <= 0 ? 0 : (double)c->mi.duration_ms;
            c->status = ST_ENDPOS;
        }
        c->pos = p;
    }
    c->clock = now;
}

static struct core *enter(JNIEnv *env, jobject thiz)
{
    struct core *c = bk_ctx(env, thiz);
    if (c != NULL) {
        pthread_mutex_lock(&c->lock);
        settle(c);
    }
    return c;
}

/* unlocks; then reports a speed change as the player expects: SEventCallback(2, ...) */
static void leave(JNIEnv *env, struct core *c)
{
    int ev = c->speed_event;
    float speed = c->speed;
    jclass cls;
    c->speed_event = 0;
    pthread_mutex_unlock(&c->lock);
    if (!ev)
        return;
    cls = (*env)->FindClass(env, "kr/velrovio/core/BKCore");
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "SEventCallback", "(II)V"),
                                 2, (jint)lroundf(speed * 100));
}

static void set_speed(struct core *c, float speed)
{
    if (c->speed != speed)
        c->speed_event = 1;
    c->speed = speed;
    if (c->status == ST_PLAYING || c->status == ST_PAUSE || c->status == ST_ENDPOS)
        c->status = speed != 0 ? ST_PLAYING : ST_PAUSE;
}

static void core_step(JNIEnv *env, void *p, int step);

static int loaded(struct core *c)
{
    return c->status != ST_NOTLOAD && c->status != ST_STOPPED;
}

static void set_string_field(JNIEnv *env, jobject thiz, const char *name, const char *value)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, "Ljava/lang/String;");
    (*env)->SetObjectField(env, thiz, f, value ? (*env)->NewStringUTF(env, value) : NULL);
}

static void probe(const char *path, struct bk_mp4info *mi, int *is_mp4)
{
    memset(mi, 0, sizeof(*mi));
    *is_mp4 = bk_probe_mp4(path, mi) == 0;
    if (!*is_mp4)
        mi->duration_ms = PLAIN_DURATION_MS;
    if (mi->width <= 0 || mi->height <= 0) {
        mi->width = PLAIN_W;
        mi->height = PLAIN_H;
    }
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_native_1init(JNIEnv *env, jobject thiz)
{
    struct core *c = calloc(1, sizeof(*c));
    pthread_mutex_init(&c->lock, NULL);
    c->sec_type = -1;
    c->sec_a = c->sec_b = -1;
    bk_set_ctx(env, thiz, c);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_native_1release(JNIEnv *env, jobject thiz)
{
    struct core *c = bk_ctx(env, thiz);
    if (c == NULL)
        return;
    bk_set_ctx(env, thiz, NULL);
    pthread_mutex_destroy(&c->lock);
    free(c->file);
    free(c->recfile);
    free(c->deckey);
    free(c->prokey);
    free(c);
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_startFile(JNIEnv *env, jobject thiz, jstring filename, jboolean isplay)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return -1;
    free(c->file);
    c->file = bk_strdup(env, filename);
    probe(c->file, &c->mi, &c->is_mp4);
    c->pos = 0;
    c->sec_type = -1;
    c->sec_a = c->sec_b = -1;
    c->status = ST_PLAYING;
    set_speed(c, 1.0f);
    if (c->vr != NULL) {
        c->vr->video_loaded[c->index] = 1;
        c->vr->video_w[c->index] = c->mi.width;
        c->vr->video_h[c->index] = c->mi.height;
        c->vr->core[c->index] = c;
        c->vr->core_step = core_step;
    }
    set_string_field(env, thiz, "strFilename", c->file);
    leave(env, c);
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_startREC(JNIEnv *env, jobject thiz, jstring filename, jboolean useencrypt)
{
    struct core *c = enter(env, thiz);
    int ret = -1;
    if (c == NULL)
        return -1;
    if (loaded(c)) {
        free(c->recfile);
        c->recfile = bk_strdup(env, filename);
        c->rec = 1;
        set_string_field(env, thiz, "strRecFilename", c->recfile);
        ret = 0;
    }
    leave(env, c);
    return ret;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_stopREC(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return -1;
    c->rec = 0;
    leave(env, c);
    return 0;
}

JNIEXPORT jstring JNICALL Java_kr_velrovio_core_BKCore_getLogString(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    char buf[256];
    if (c == NULL)
        return (*env)->NewStringUTF(env, "");
    snprintf(buf, sizeof(buf), "status %d  %lld / %lld ms  speed %.1f  section %d  rec %d",
             c->status, (long long)c->pos, (long long)c->mi.duration_ms, c->speed, c->sec_type, c->rec);
    leave(env, c);
    return (*env)->NewStringUTF(env, buf);
}

/* fills the S_BKMEDIAINFO it is given */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getMediaInfo(JNIEnv *env, jobject thiz, jobject info)
{
    struct core *c = enter(env, thiz);
    jclass cls;
    long size = 0;
    FILE *f;
    if (c == NULL)
        return -1;
    if (!loaded(c) || info == NULL) {
        leave(env, c);
        return -1;
    }
    if ((f = fopen(c->file, "rb")) != NULL) {
        fseek(f, 0, SEEK_END);
        size = ftell(f);
        fclose(f);
    }
    cls = (*env)->GetObjectClass(env, info);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "strFormatName", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, c->is_mp4 ? "mov,mp4,m4a,3gp,3g2,mj2" : "unknown"));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "width", "I"), c->mi.width);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "height", "I"), c->mi.height);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "rotation", "I"), c->mi.rotation);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "nb_stream", "I"), c->mi.streams > 0 ? c->mi.streams : 1);
    (*env)->SetFloatField(env, info, (*env)->GetFieldID(env, cls, "fps", "F"), (float)(1000.0 / FRAME_MS));
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "duration", "J"), c->mi.duration_ms);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "bitrate", "I"),
                        (jint)(size * 8000LL / c->mi.duration_ms));
    /* the stand-in plays plain files only: not encrypted, not a ghost */
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "enctype", "I"), 0);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "ghosttype", "I"), 0);
    leave(env, c);
    return 0;
}

JNIEXPORT jlong JNICALL Java_kr_velrovio_core_BKCore_getCurrentTime(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    jlong t;
    if (c == NULL)
        return 0;
    t = (jlong)c->pos;
    leave(env, c);
    return t;
}

/* -1 for begin or end keeps that bound; setting the bounds starts the section from its begin */
JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_setSectionReplay(JNIEnv *env, jobject thiz, jboolean set, jlong begin, jlong end, jint type)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return;
    if (!set) {
        c->sec_type = -1;
    } else {
        if (begin >= 0)
            c->sec_a = begin;
        if (end >= 0)
            c->sec_b = end;
        if (c->sec_a > c->sec_b) {
            int64_t t = c->sec_a;
            c->sec_a = c->sec_b;
            c->sec_b = t;
        }
        c->sec_type = type;
        if ((begin >= 0 || end >= 0) && c->sec_a >= 0 && loaded(c))
            c->pos = (double)c->sec_a;
    }
    leave(env, c);
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getSectionReplayType(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    jint t;
    if (c == NULL)
        return -1;
    t = c->sec_type;
    leave(env, c);
    return t;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_stopFile(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return;
    if (c->status != ST_NOTLOAD) {
        c->status = ST_STOPPED;
        c->pos = 0;
        c->rec = 0;
        c->sec_type = -1;
        set_speed(c, 0);
        if (c->vr != NULL) {
            c->vr->video_loaded[c->index] = 0;
            if (c->vr->core[c->index] == c)
                c->vr->core[c->index] = NULL;
        }
    }
    leave(env, c);
}

JNIEXPORT jboolean JNICALL Java_kr_velrovio_core_BKCore_connect(JNIEnv *env, jobject thiz, jlong sec, jint audioStatus)
{
    struct core *c = enter(env, thiz);
    jboolean r;
    if (c == NULL)
        return JNI_FALSE;
    r = loaded(c) ? JNI_TRUE : JNI_FALSE;
    leave(env, c);
    return r;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_seekTime(JNIEnv *env, jobject thiz, jlong ms)
{
    struct core *c = enter(env, thiz);
    int ret = -1;
    if (c == NULL)
        return -1;
    if (loaded(c)) {
        c->pos = ms < 0 ? 0 : ms > c->mi.duration_ms ? (double)c->mi.duration_ms : (double)ms;
        c->status = c->speed != 0 ? ST_PLAYING : ST_PAUSE;
        ret = 0;
    }
    leave(env, c);
    return ret;
}

/* pauses and moves step frames; -1 when nothing is loaded (c is entered) */
static int step_frames(struct core *c, int step)
{
    if (!loaded(c))
        return -1;
    set_speed(c, 0);
    c->pos += step * FRAME_MS;
    if (c->pos < 0)
        c->pos = 0;
    if (c->pos > c->mi.duration_ms)
        c->pos = (double)c->mi.duration_ms;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_moveStep(JNIEnv *env, jobject thiz, jint step)
{
    struct core *c = enter(env, thiz);
    int ret;
    if (c == NULL)
        return -1;
    ret = step_frames(c, step);
    leave(env, c);
    return ret;
}

/* the renderer's frame move (BKVRenderGL.moveFrame) on the texture this core shows */
static void core_step(JNIEnv *env, void *p, int step)
{
    struct core *c = p;
    pthread_mutex_lock(&c->lock);
    settle(c);
    step_frames(c, step);
    leave(env, c);
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_initSurface(JNIEnv *env, jobject thiz, jobject surface)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_attachRendererA(JNIEnv *env, jobject thiz, jobject al)
{
    return 0;
}

/* keeps the BKVRenderGL's native state: startFile/stopFile tell it what its texture shows */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_attachRendererV(JNIEnv *env, jobject thiz, jobject view)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return -1;
    c->vr = view != NULL ? bk_ctx(env, view) : NULL;
    leave(env, c);
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_attachRenderer(JNIEnv *env, jobject thiz, jobject view)
{
    return Java_kr_velrovio_core_BKCore_attachRendererV(env, thiz, view);
}

/* no audio is decoded: the buffer stays empty */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getABufferSize(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getABuffer(JNIEnv *env, jobject thiz, jint size, jbyteArray data)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getABuffer_1clear(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getSampleRate(JNIEnv *env, jobject thiz)
{
    return 44100;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getChannel(JNIEnv *env, jobject thiz)
{
    return 2;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getBitPerSample(JNIEnv *env, jobject thiz)
{
    return 16;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_setEncDecKey(JNIEnv *env, jobject thiz, jstring key)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return;
    free(c->deckey);
    c->deckey = bk_strdup(env, key);
    leave(env, c);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_setEncProKey(JNIEnv *env, jobject thiz, jstring key)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return;
    free(c->prokey);
    c->prokey = bk_strdup(env, key);
    leave(env, c);
}

JNIEXPORT jboolean JNICALL Java_kr_velrovio_core_BKCore_isREC(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    jboolean r;
    if (c == NULL)
        return JNI_FALSE;
    r = c->rec ? JNI_TRUE : JNI_FALSE;
    leave(env, c);
    return r;
}

/* called as (input, output, key, ""): the plain stand-in writes the output as a copy of the input */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_repacking(JNIEnv *env, jobject thiz, jstring input, jstring output, jstring key, jstring mac)
{
    char *in = bk_strdup(env, input), *out = bk_strdup(env, output), buf[65536];
    FILE *fi = fopen(in, "rb"), *fo = fi ? fopen(out, "wb") : NULL;
    size_t n;
    int ret = fo ? 0 : -1;
    while (fo && (n = fread(buf, 1, sizeof(buf), fi)) > 0)
        if (fwrite(buf, 1, n, fo) != n)
            ret = -1;
    if (fo && fclose(fo) != 0)
        ret = -1;
    if (fi)
        fclose(fi);
    free(in);
    free(out);
    return ret;
}

/* 1 = a plain file, uploaded as it is; 0 = nothing readable there (upload not supported) */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_checkEncType(JNIEnv *env, jobject thiz, jstring input, jstring mac)
{
    char *in = bk_strdup(env, input);
    FILE *f = fopen(in, "rb");
    free(in);
    if (f == NULL)
        return 0;
    fclose(f);
    return 1;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_setWatermark(JNIEnv *env, jobject thiz, jobject watermark)
{
    return 0;
}

/* called as (core index 0/1, screen w, screen h, memory budget, flags, scale-down, scale-down) */
JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_setConfigure(JNIEnv *env, jobject thiz, jint index, jint w, jint h,
                                                                  jint mem, jint flags, jfloat scale1, jfloat scale2)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return;
    c->index = index == 1 ? 1 : 0;
    leave(env, c);
}

JNIEXPORT jfloat JNICALL Java_kr_velrovio_core_BKCore_getPlaySpeed(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    float s;
    if (c == NULL)
        return 0;
    s = c->speed;
    leave(env, c);
    return s;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_setPlaySpeed(JNIEnv *env, jobject thiz, jfloat speed)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return;
    set_speed(c, speed);
    c->speed_event = 1;
    leave(env, c);
}

JNIEXPORT jfloat JNICALL Java_kr_velrovio_core_BKCore_getDefaultSpeed(JNIEnv *env, jobject thiz)
{
    return 1.0f;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKCore_lockBufferClearing(JNIEnv *env, jobject thiz, jboolean lock)
{
    struct core *c = enter(env, thiz);
    if (c == NULL)
        return;
    c->lockbuf = lock;
    leave(env, c);
}

JNIEXPORT jboolean JNICALL Java_kr_velrovio_core_BKCore_getlockBufferClearing(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    jboolean r;
    if (c == NULL)
        return JNI_FALSE;
    r = c->lockbuf ? JNI_TRUE : JNI_FALSE;
    leave(env, c);
    return r;
}

/* no frames to step through: nothing is written */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_test_1step(JNIEnv *env, jobject thiz, jstring out, jboolean keyonly)
{
    return -1;
}

/* a dark grey frame of the video's shape (longer side 320), never null */
JNIEXPORT jobject JNICALL Java_kr_velrovio_core_BKCore_extractThumbnailBitmap(JNIEnv *env, jobject thiz, jstring filename, jstring key)
{
    char *path = bk_strdup(env, filename);
    struct bk_mp4info mi;
    int is_mp4, w, h;
    jobject bmp;
    probe(path, &mi, &is_mp4);
    free(path);
    w = mi.rotation == 90 || mi.rotation == 270 ? mi.height : mi.width;
    h = mi.rotation == 90 || mi.rotation == 270 ? mi.width : mi.height;
    if (w >= h) {
        h = h * 320 / w > 0 ? h * 320 / w : 1;
        w = 320;
    } else {
        w = w * 320 / h > 0 ? w * 320 / h : 1;
        h = 320;
    }
    bmp = bk_new_bitmap(env, w, h, "ARGB_8888");
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), "eraseColor", "(I)V"),
                           (jint)0xFF404040);
    return bmp;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKCore_getStatus(JNIEnv *env, jobject thiz)
{
    struct core *c = enter(env, thiz);
    jint s;
    if (c == NULL)
        return ST_NOTLOAD;
    s = c->status;
    leave(env, c);
    return s;
}
