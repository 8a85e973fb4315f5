/*
 * Stand-in for libBKRenderer.so, the app's native GLES video renderer behind
 * kr.velrovio.core.BKVRenderGL (and the natives of kr.velrovio.core.BKVRender_Nativewindow, which
 * loads no library of its own), which is not part of the tree. Nothing is drawn (no GL call):
 * the renderer keeps its view state (struct bk_vrender) behind mNativeContext and answers from it:
 *   - the video rect is the surface rect fitted to the video's shape (size and loaded flags come
 *     from BKCore.startFile through attachRendererV), zoomed by the draw scale about its centre
 *     and moved by the draw offset (a share of the rect width); with no video it is the rect given;
 *   - two loaded textures only while a compare video is loaded; getConfigure(1) is -1 (no second
 *     ghost panel) until setConfigure(1, ...);
 *   - captures are blank (black) bitmaps of the frame size;
 *   - each texture it is handed to draw over the video (drawTexture: the drawing, the watermark)
 *     is noted in the log, tag BKRenderer: "drawTexture <tex> <x> <y> <w> <h> on <surface w>x<h>".
 */
#include "bkstub.h"

/* after native_release (the render thread may still draw once) calls land on a blank state */
static struct bk_vrender *vr(JNIEnv *env, jobject thiz)
{
    static struct bk_vrender released;
    struct bk_vrender *r = bk_ctx(env, thiz);
    return r != NULL ? r : &released;
}

/* both textures for inst -1, else the one named */
#define FOR_INST(i, inst) for (i = (inst) < 0 ? 0 : (inst); i <= ((inst) < 0 ? 1 : (inst)) && i < 2; i++)

static void set_image(struct bk_vrender *r, const char *file, int index, int inst)
{
    if (inst < 0 || inst > 1)
        return;
    free(r->bkimage_file[inst]);
    r->bkimage_file[inst] = *file ? strdup(file) : NULL;
    r->bkimage_index[inst] = index;
    r->bkimage_updated[inst] = 1;
}

/* the rect (x, y, w, h) the main video takes inside rect in */
static void measure(struct bk_vrender *r, const float *in, float *out)
{
    int vw = r->video_w[0], vh = r->video_h[0];
    float w = in[2], h = in[3], s = r->scale[0];
    if (r->rotate[0] == 90 || r->rotate[0] == 270) {
        vw = r->video_h[0];
        vh = r->video_w[0];
    }
    if (r->video_loaded[0] && vw > 0 && vh > 0 && w > 0 && h > 0) {
        if (w * vh > h * vw)
            w = h * vw / vh;
        else
            h = w * vh / vw;
    }
    out[2] = w * s;
    out[3] = h * s;
    out[0] = in[0] + (in[2] - out[2]) / 2 + r->offset_x[0] * in[2] * s;
    out[1] = in[1] + (in[3] - out[3]) / 2 + r->offset_y[0] * in[2] * s;
}

static void draw_rect(JNIEnv *env, struct bk_vrender *r, jfloatArray rect, jfloatArray dest)
{
    float in[4];
    (*env)->GetFloatArrayRegion(env, rect, 0, 4, in);
    measure(r, in, r->last_rect);
    if (dest != NULL)
        (*env)->SetFloatArrayRegion(env, dest, 0, 4, r->last_rect);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_lockTexture(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_unlockTexture(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_updateFrameFromBinarybuffer(JNIEnv *env, jobject thiz, jbyteArray rgba, jint size)
{
}

/* called as (step of texture 0, step of texture 1): moves each texture by its step, a ghost
   image list by items, a video by frames (its core pauses there) */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_moveFrame(JNIEnv *env, jobject thiz, jint step0, jint step1)
{
    struct bk_vrender *r = vr(env, thiz);
    int i, step[2] = { step0, step1 };
    for (i = 0; i < 2; i++) {
        if (step[i] == 0)
            continue;
        if (r->bkimage_file[i] != NULL) {
            r->bkimage_index[i] += step[i];
            r->bkimage_updated[i] = 1;
        } else if (r->core[i] != NULL && r->video_loaded[i] && r->core_step != NULL) {
            r->core_step(env, r->core[i], step[i]);
        }
    }
    return 0;
}

/* called as (ghost image list file, item key) for the ghost texture 1; "" clears it */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_setBKImage(JNIEnv *env, jobject thiz, jstring file, jint key)
{
    char *f = bk_strdup(env, file);
    set_image(vr(env, thiz), f, key, 1);
    free(f);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_kr_velrovio_core_BKVRenderGL_isUpdateBKImage(JNIEnv *env, jobject thiz, jint inst)
{
    struct bk_vrender *r = vr(env, thiz);
    return inst >= 0 && inst < 2 && r->bkimage_updated[inst];
}

/* called as (image list file, "", item index, texture) */
JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_updateBKImage(JNIEnv *env, jobject thiz, jstring file, jstring img, jint seq, jint inst)
{
    char *f = bk_strdup(env, file);
    set_image(vr(env, thiz), f, seq, inst);
    free(f);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_native_1init(JNIEnv *env, jobject thiz)
{
    struct bk_vrender *r = calloc(1, sizeof(*r));
    int i;
    for (i = 0; i < 2; i++)
        r->scale[i] = 1.0f;
    for (i = 0; i < 8; i++)
        r->configure[i] = -1;
    for (i = 0; i < 5; i++)
        r->color[i] = 0.5f;
    bk_set_ctx(env, thiz, r);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_native_1release(JNIEnv *env, jobject thiz)
{
    struct bk_vrender *r = bk_ctx(env, thiz);
    if (r == NULL)
        return;
    bk_set_ctx(env, thiz, NULL);
    free(r->bkimage_file[0]);
    free(r->bkimage_file[1]);
    free(r);
}

/* 2 while a compare video is loaded beside the main one, else 1 */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_getLoadedTextureCount(JNIEnv *env, jobject thiz)
{
    struct bk_vrender *r = vr(env, thiz);
    return r->video_loaded[0] && r->video_loaded[1] ? 2 : 1;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setSurfaceSize(JNIEnv *env, jobject thiz, jint w, jint h)
{
    struct bk_vrender *r = vr(env, thiz);
    r->surface_w = w;
    r->surface_h = h;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_getFBOWidth(JNIEnv *env, jobject thiz)
{
    return vr(env, thiz)->surface_w;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_getFBOHeight(JNIEnv *env, jobject thiz)
{
    return vr(env, thiz)->surface_h;
}

/* a double tap (flag set) goes back to 1; a pinch is kept within 1 .. 4 */
JNIEXPORT jfloat JNICALL Java_kr_velrovio_core_BKVRenderGL_normalizeScale(JNIEnv *env, jobject thiz, jint inst, jfloat scale, jboolean tap)
{
    if (tap)
        return 1.0f;
    return scale < 1.0f ? 1.0f : scale > 4.0f ? 4.0f : scale;
}

JNIEXPORT jfloat JNICALL Java_kr_velrovio_core_BKVRenderGL_getDrawRotate(JNIEnv *env, jobject thiz, jint inst)
{
    return inst >= 0 && inst < 2 ? vr(env, thiz)->rotate[inst] : 0;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setDrawRotate(JNIEnv *env, jobject thiz, jint inst, jfloat rotate)
{
    struct bk_vrender *r = vr(env, thiz);
    int i;
    FOR_INST(i, inst)
        r->rotate[i] = rotate;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_getDrawFlip(JNIEnv *env, jobject thiz, jint inst)
{
    return inst >= 0 && inst < 2 ? vr(env, thiz)->flip[inst] : 0;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setDrawFlip(JNIEnv *env, jobject thiz, jint inst, jint flip)
{
    struct bk_vrender *r = vr(env, thiz);
    int i;
    FOR_INST(i, inst)
        r->flip[i] = flip;
}

JNIEXPORT jfloat JNICALL Java_kr_velrovio_core_BKVRenderGL_getDrawScale(JNIEnv *env, jobject thiz, jint inst)
{
    return inst >= 0 && inst < 2 ? vr(env, thiz)->scale[inst] : 1.0f;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setDrawScale(JNIEnv *env, jobject thiz, jint inst, jfloat scale, jboolean pinch)
{
    struct bk_vrender *r = vr(env, thiz);
    int i;
    FOR_INST(i, inst)
        r->scale[i] = scale;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_getDrawOffset(JNIEnv *env, jobject thiz, jint inst, jfloatArray offset)
{
    struct bk_vrender *r = vr(env, thiz);
    float o[2] = { 0, 0 };
    if (inst >= 0 && inst < 2) {
        o[0] = r->offset_x[inst];
        o[1] = r->offset_y[inst];
    }
    (*env)->SetFloatArrayRegion(env, offset, 0, 2, o);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setDrawOffset(JNIEnv *env, jobject thiz, jint inst, jfloat x, jfloat y)
{
    struct bk_vrender *r = vr(env, thiz);
    int i;
    FOR_INST(i, inst) {
        r->offset_x[i] = x;
        r->offset_y[i] = y;
    }
}

/* the last video rect, cut to the surface (the whole surface before the first draw) */
JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_getDrawRectLast(JNIEnv *env, jobject thiz, jint inst, jfloatArray rect)
{
    struct bk_vrender *r = vr(env, thiz);
    float o[4] = { 0, 0, (float)r->surface_w, (float)r->surface_h };
    if (r->last_rect[2] > 0 && r->last_rect[3] > 0) {
        float x0 = r->last_rect[0] > 0 ? r->last_rect[0] : 0, y0 = r->last_rect[1] > 0 ? r->last_rect[1] : 0;
        float x1 = r->last_rect[0] + r->last_rect[2], y1 = r->last_rect[1] + r->last_rect[3];
        if (r->surface_w > 0 && x1 > r->surface_w)
            x1 = (float)r->surface_w;
        if (r->surface_h > 0 && y1 > r->surface_h)
            y1 = (float)r->surface_h;
        o[0] = x0;
        o[1] = y0;
        o[2] = x1 - x0;
        o[3] = y1 - y0;
    }
    (*env)->SetFloatArrayRegion(env, rect, 0, 4, o);
}

/* shaders are not compiled: nothing is drawn */
JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setShader(JNIEnv *env, jobject thiz, jstring vert, jstring single, jstring fbo)
{
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setConfigure(JNIEnv *env, jobject thiz, jint index, jint value)
{
    if (index >= 0 && index < 8)
        vr(env, thiz)->configure[index] = value;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_getConfigure(JNIEnv *env, jobject thiz, jint index)
{
    return index >= 0 && index < 8 ? vr(env, thiz)->configure[index] : -1;
}

/* the frame size: the main video's (as drawn, rotation applied), else the surface's */
static void frame_size(struct bk_vrender *r, int *w, int *h)
{
    int turned = r->rotate[0] == 90 || r->rotate[0] == 270;
    *w = r->surface_w > 0 ? r->surface_w : 1;
    *h = r->surface_h > 0 ? r->surface_h : 1;
    if (r->video_loaded[0] && r->video_w[0] > 0 && r->video_h[0] > 0) {
        *w = turned ? r->video_h[0] : r->video_w[0];
        *h = turned ? r->video_w[0] : r->video_h[0];
    }
}

/* a mutable black bitmap of the given size, or of the frame size for (-1, -1) */
JNIEXPORT jobject JNICALL Java_kr_velrovio_core_BKVRenderGL_getFrameToBitmap(JNIEnv *env, jobject thiz, jint w, jint h)
{
    jobject bmp;
    int fw, fh;
    frame_size(vr(env, thiz), &fw, &fh);
    bmp = bk_new_bitmap(env, w > 0 ? w : fw, h > 0 ? h : fh, "ARGB_8888");
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), "eraseColor", "(I)V"),
                           (jint)0xFF000000);
    return bmp;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_getTextureID(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_getCapturedWidth(JNIEnv *env, jobject thiz)
{
    int w, h;
    frame_size(vr(env, thiz), &w, &h);
    return w;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_getCapturedHeight(JNIEnv *env, jobject thiz)
{
    int w, h;
    frame_size(vr(env, thiz), &w, &h);
    return h;
}

/* the colour values last applied (0.5 = neutral) */
JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_getColor(JNIEnv *env, jobject thiz, jfloatArray color)
{
    (*env)->SetFloatArrayRegion(env, color, 0, 5, vr(env, thiz)->color);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_applyColor(JNIEnv *env, jobject thiz, jfloat lightness, jfloat exposure,
                                                                     jfloat highlight, jfloat shadow, jfloat bkrate)
{
    float *c = vr(env, thiz)->color;
    c[0] = lightness;
    c[1] = exposure;
    c[2] = highlight;
    c[3] = shadow;
    c[4] = bkrate;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_applyFilter(JNIEnv *env, jobject thiz, jfloat filter, jfloat effect)
{
    struct bk_vrender *r = vr(env, thiz);
    r->filter[0] = filter;
    r->filter[1] = effect;
}

/* bitmaps (or null) are not kept: the caller may recycle them */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_applyOverlay(JNIEnv *env, jobject thiz, jobject bitmap)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_applyWatermark(JNIEnv *env, jobject thiz, jobject bitmap)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKVRenderGL_applyMask(JNIEnv *env, jobject thiz, jint inst, jobject bitmap)
{
    return 0;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_draw_1watermark(JNIEnv *env, jobject thiz, jfloatArray rect)
{
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_drawTexture(JNIEnv *env, jobject thiz, jint tex, jfloatArray rect)
{
    struct bk_vrender *r = vr(env, thiz);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    float f[4];
    char msg[160];
    (*env)->GetFloatArrayRegion(env, rect, 0, 4, f);
    snprintf(msg, sizeof(msg), "drawTexture %d %g %g %g %g on %dx%d", tex, f[0], f[1], f[2], f[3], r->surface_w, r->surface_h);
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I"),
                                (*env)->NewStringUTF(env, "BKRenderer"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_draw___3F(JNIEnv *env, jobject thiz, jfloatArray rect)
{
    draw_rect(env, vr(env, thiz), rect, NULL);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_draw___3F_3F(JNIEnv *env, jobject thiz, jfloatArray rect, jfloatArray dest)
{
    draw_rect(env, vr(env, thiz), rect, dest);
}

/* writes the video rect (x, y, w, h) inside rect into dest */
JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_measure_1draw(JNIEnv *env, jobject thiz, jfloatArray rect, jfloatArray dest)
{
    float in[4], out[4];
    (*env)->GetFloatArrayRegion(env, rect, 0, 4, in);
    measure(vr(env, thiz), in, out);
    (*env)->SetFloatArrayRegion(env, dest, 0, 4, out);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_draw_1fittype(JNIEnv *env, jobject thiz, jfloatArray rect, jint fit)
{
    draw_rect(env, vr(env, thiz), rect, NULL);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_validateFBO(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jlong JNICALL Java_kr_velrovio_core_BKVRenderGL_getLastPTS(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jfloat JNICALL Java_kr_velrovio_core_BKVRenderGL_getGhostAlpha(JNIEnv *env, jobject thiz)
{
    return vr(env, thiz)->ghost_alpha;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setGhostAlpha(JNIEnv *env, jobject thiz, jfloat alpha)
{
    vr(env, thiz)->ghost_alpha = alpha;
}

JNIEXPORT jfloat JNICALL Java_kr_velrovio_core_BKVRenderGL_getGhostExtValue(JNIEnv *env, jobject thiz, jint inst)
{
    return inst >= 0 && inst < 2 ? vr(env, thiz)->ghost_ext[inst] : 0;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_setGhostExtValue(JNIEnv *env, jobject thiz, jint inst, jfloat value)
{
    if (inst >= 0 && inst < 2)
        vr(env, thiz)->ghost_ext[inst] = value;
}

/* BKVRender_Nativewindow keeps its context in an int field: an index (1-based) into this table */
static struct { int format, width, height; } windows[64];
static int nwindows;

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRender_1Nativewindow_native_1init(JNIEnv *env, jobject thiz)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "I");
    if (nwindows < 64)
        (*env)->SetIntField(env, thiz, f, __sync_add_and_fetch(&nwindows, 1));
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRender_1Nativewindow_native_1draw(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRender_1Nativewindow_native_1surfaceChanaged(JNIEnv *env, jobject thiz, jint format, jint w, jint h)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "I");
    int i = (*env)->GetIntField(env, thiz, f);
    if (i > 0 && i <= 64) {
        windows[i - 1].format = format;
        windows[i - 1].width = w;
        windows[i - 1].height = h;
    }
}
