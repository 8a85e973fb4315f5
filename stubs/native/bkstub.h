/*
 * Shared by the native stand-ins in stubs/native (they stand in for the app's native player
 * engine, renderers, image lists and tracer, which are not part of the tree).
 *
 * - the object's state lives in a malloc'd struct whose pointer is kept in the Java object's
 *   `long mNativeContext` field ("DO NOT RENAME, accessed from JNI" in kr.velrovio.core);
 * - struct bk_vrender is the renderer state of libBKRenderer (BKVRenderGL). BKCore.attachRendererV
 *   hands the BKVRenderGL object to the core, which reads its mNativeContext and tells the renderer
 *   which video is loaded in which texture and at what size, and how to step that video a frame;
 * - bk_probe_mp4 reads duration, picture size and rotation from an mp4/mov file's moov box.
 */
#ifndef BKSTUB_H
#define BKSTUB_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static inline void *bk_ctx(JNIEnv *env, jobject thiz)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
    return (void *)(intptr_t)(*env)->GetLongField(env, thiz, f);
}

static inline void bk_set_ctx(JNIEnv *env, jobject thiz, void *p)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
    (*env)->SetLongField(env, thiz, f, (jlong)(intptr_t)p);
}

/* a malloc'd copy of a Java string ("" for null) */
static inline char *bk_strdup(JNIEnv *env, jstring s)
{
    const char *u;
    char *r;
    if (s == NULL)
        return strdup("");
    u = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

/* Bitmap.createBitmap(w, h, Bitmap.Config.<config>): a new, mutable bitmap */
static inline jobject bk_new_bitmap(JNIEnv *env, int w, int h, const char *config)
{
    jclass bm = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass cf = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject c = (*env)->GetStaticObjectField(env, cf,
            (*env)->GetStaticFieldID(env, cf, config, "Landroid/graphics/Bitmap$Config;"));
    jmethodID m = (*env)->GetStaticMethodID(env, bm, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bm, m, w, h, c);
}

/* renderer state (libBKRenderer); textures 0 and 1 are the main and the compare video */
struct bk_vrender {
    int surface_w, surface_h;
    int video_loaded[2];
    int video_w[2], video_h[2];
    float scale[2], offset_x[2], offset_y[2], rotate[2];
    int flip[2];
    float last_rect[4];          /* x, y, w, h of the last video draw */
    int configure[8];
    float color[5];
    float filter[2];
    float ghost_alpha, ghost_ext[2];
    char *bkimage_file[2];       /* ghost image list and item per texture */
    int bkimage_index[2], bkimage_updated[2];
    void *core[2];               /* the started BKCore showing each texture (libBKCore's state) */
    void (*core_step)(JNIEnv *env, void *core, int step);   /* libBKCore: one frame step */
};

struct bk_mp4info {
    int64_t duration_ms;
    int width, height, rotation;
    int streams;                 /* trak boxes */
};

static inline uint32_t bk_be32(const unsigned char *p)
{
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static inline uint64_t bk_be64(const unsigned char *p)
{
    return (uint64_t)bk_be32(p) << 32 | bk_be32(p + 4);
}

/* walks the boxes of a moov box, p[0..n): mvhd gives the duration, the first tkhd with a picture
   size gives the size and (from its matrix a, b) the rotation; trak boxes are descended into */
static inline void bk_mp4_boxes(const unsigned char *p, uint64_t n, struct bk_mp4info *mi)
{
    uint64_t pos = 0;
    while (pos + 8 <= n) {
        uint64_t size = bk_be32(p + pos), hdr = 8;
        const unsigned char *b;
        if (size == 1 && pos + 16 <= n) {
            size = bk_be64(p + pos + 8);
            hdr = 16;
        } else if (size == 0) {
            size = n - pos;
        }
        if (size < hdr || size > n - pos)
            break;
        b = p + pos + hdr;
        if (!memcmp(p + pos + 4, "trak", 4)) {
            mi->streams++;
            bk_mp4_boxes(b, size - hdr, mi);
        } else if (!memcmp(p + pos + 4, "mvhd", 4) && size - hdr >= 32) {
            uint32_t scale = b[0] == 1 ? bk_be32(b + 20) : bk_be32(b + 12);
            uint64_t dur = b[0] == 1 ? bk_be64(b + 24) : bk_be32(b + 16);
            if (scale)
                mi->duration_ms = (int64_t)(dur * 1000 / scale);
        } else if (!memcmp(p + pos + 4, "tkhd", 4) && mi->width == 0
                   && size - hdr >= (b[0] == 1 ? 96u : 84u)) {
            const unsigned char *m = b + (b[0] == 1 ? 52 : 40);   /* 3x3 matrix, then w, h */
            int32_t a = (int32_t)bk_be32(m), b1 = (int32_t)bk_be32(m + 4);
            mi->width = (int)(bk_be32(m + 36) >> 16);
            mi->height = (int)(bk_be32(m + 40) >> 16);
            if (a == 0 && b1 > 0)
                mi->rotation = 90;
            else if (a == 0 && b1 < 0)
                mi->rotation = 270;
            else if (a < 0)
                mi->rotation = 180;
        }
        pos += size;
    }
}

/* 0 when the file is an mp4/mov whose moov box was read */
static inline int bk_probe_mp4(const char *path, struct bk_mp4info *mi)
{
    unsigned char h[16];
    FILE *f = fopen(path, "rb");
    int ret = -1;
    if (f == NULL)
        return -1;
    while (fread(h, 1, 8, f) == 8) {
        uint64_t size = bk_be32(h), hdr = 8;
        if (size == 1) {
            if (fread(h + 8, 1, 8, f) != 8)
                break;
            size = bk_be64(h + 8);
            hdr = 16;
        }
        if (!memcmp(h + 4, "moov", 4) && size > hdr && size < (64u << 20)) {
            unsigned char *moov = malloc(size - hdr);
            if (moov && fread(moov, 1, size - hdr, f) == size - hdr) {
                bk_mp4_boxes(moov, size - hdr, mi);
                ret = mi->duration_ms > 0 ? 0 : -1;
            }
            free(moov);
            break;
        }
        if (size < hdr || fseeko(f, (off_t)(size - hdr), SEEK_CUR) != 0)
            break;
    }
    fclose(f);
    return ret;
}

#endif
