/*
 * Stand-in for libBKImageList.so, the app's native reader/writer of ".big" ghost image lists
 * (kr.velrovio.core.BKImageList), which is not part of the tree. It reads and writes its own plain
 * container format (all numbers 32-bit little-endian; "bytes" = a length, then that many bytes):
 *
 *   "BKBG"  version (1)  type  title(bytes, UTF-8)  desc(bytes, UTF-8)  thumb(bytes)  count
 *   count x { flags  image(bytes) }
 *
 * type 0 is a set of separate images, type 1 one sequence of frames (the player steps through
 * every frame); thumb is the list's own thumbnail (may be empty); an entry's flags bit 0 lists it
 * in the thumbnail strip (getLength counts those, getRealLength counts all entries); image holds
 * the PNG/JPEG bytes as given. open() reads a list into memory; addBody/addBody_big append to the
 * open list and rewrite its file; makebig_empty/makeBig write a new file.
 */
#include "bkstub.h"
#include <pthread.h>

#define F_THUMB 1

struct item {
    uint32_t flags, len;
    unsigned char *data;
};

struct blist {
    char *path, *title, *desc;
    uint32_t type, cover_len;
    unsigned char *cover;
    int n;
    struct item *items;
};

struct ctx {
    pthread_mutex_t lock;
    struct blist l;               /* the open list; all zero when closed */
};

static void free_list(struct blist *l)
{
    int i;
    for (i = 0; i < l->n; i++)
        free(l->items[i].data);
    free(l->items);
    free(l->path);
    free(l->title);
    free(l->desc);
    free(l->cover);
    memset(l, 0, sizeof(*l));
}

static int get32(FILE *f, uint32_t *v)
{
    unsigned char b[4];
    if (fread(b, 1, 4, f) != 4)
        return -1;
    *v = b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24;
    return 0;
}

/* a length-prefixed block, NUL-terminated in memory */
static int get_bytes(FILE *f, long fsize, unsigned char **p, uint32_t *len)
{
    if (get32(f, len) || *len > fsize - ftell(f))
        return -1;
    *p = malloc(*len + 1);
    if (fread(*p, 1, *len, f) != *len)
        return -1;
    (*p)[*len] = 0;
    return 0;
}

static int read_list(const char *path, struct blist *l)
{
    FILE *f = fopen(path, "rb");
    char magic[4];
    uint32_t version, count, len, i;
    long fsize;
    int ret = -1;
    memset(l, 0, sizeof(*l));
    if (f == NULL)
        return -1;
    fseek(f, 0, SEEK_END);
    fsize = ftell(f);
    rewind(f);
    if (fread(magic, 1, 4, f) != 4 || memcmp(magic, "BKBG", 4) || get32(f, &version) || version != 1
        || get32(f, &l->type) || get_bytes(f, fsize, (unsigned char **)&l->title, &len)
        || get_bytes(f, fsize, (unsigned char **)&l->desc, &len) || get_bytes(f, fsize, &l->cover, &l->cover_len)
        || get32(f, &count) || count > (uint32_t)fsize / 8)
        goto out;
    l->items = calloc(count ? count : 1, sizeof(struct item));
    for (i = 0; i < count; i++) {
        l->n++;
        if (get32(f, &l->items[i].flags) || get_bytes(f, fsize, &l->items[i].data, &l->items[i].len))
            goto out;
    }
    l->path = strdup(path);
    ret = 0;
out:
    fclose(f);
    if (ret)
        free_list(l);
    return ret;
}

static void put32(FILE *f, uint32_t v)
{
    unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 };
    fwrite(b, 1, 4, f);
}

static void put_bytes(FILE *f, const void *p, uint32_t len)
{
    put32(f, len);
    fwrite(p, 1, len, f);
}

static int write_list(const char *path, const struct blist *l)
{
    FILE *f = fopen(path, "wb");
    int i;
    if (f == NULL)
        return -1;
    fwrite("BKBG", 1, 4, f);
    put32(f, 1);
    put32(f, l->type);
    put_bytes(f, l->title ? l->title : "", l->title ? strlen(l->title) : 0);
    put_bytes(f, l->desc ? l->desc : "", l->desc ? strlen(l->desc) : 0);
    put_bytes(f, l->cover, l->cover_len);
    put32(f, l->n);
    for (i = 0; i < l->n; i++) {
        put32(f, l->items[i].flags);
        put_bytes(f, l->items[i].data, l->items[i].len);
    }
    return ferror(f) | fclose(f) ? -1 : 0;
}

static void add_item(struct blist *l, uint32_t flags, unsigned char *data, uint32_t len)
{
    l->items = realloc(l->items, (l->n + 1) * sizeof(struct item));
    l->items[l->n].flags = flags;
    l->items[l->n].data = data;
    l->items[l->n].len = len;
    l->n++;
}

/* a whole file as an image entry */
static int read_file(const char *path, unsigned char **data, uint32_t *len)
{
    FILE *f = fopen(path, "rb");
    long size;
    if (f == NULL)
        return -1;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    rewind(f);
    *data = malloc(size > 0 ? size : 1);
    *len = (uint32_t)size;
    if (size < 0 || fread(*data, 1, size, f) != (size_t)size) {
        free(*data);
        fclose(f);
        return -1;
    }
    fclose(f);
    return 0;
}

/* a new list's title: its file name without folder and extension */
static char *file_title(const char *path)
{
    const char *s = strrchr(path, '/');
    char *t = strdup(s ? s + 1 : path), *dot = strrchr(t, '.');
    if (dot)
        *dot = 0;
    return t;
}

/* the index of the i-th entry in the thumbnail strip, -1 if none */
static int thumb_index(const struct blist *l, int i)
{
    int k;
    for (k = 0; k < l->n; k++)
        if ((l->items[k].flags & F_THUMB) && i-- == 0)
            return k;
    return -1;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *p, uint32_t len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
    return a;
}

static struct ctx *enter(JNIEnv *env, jobject thiz)
{
    struct ctx *c = bk_ctx(env, thiz);
    if (c != NULL)
        pthread_mutex_lock(&c->lock);
    return c;
}

static void leave(struct ctx *c)
{
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKImageList_native_1init(JNIEnv *env, jobject thiz)
{
    struct ctx *c = calloc(1, sizeof(*c));
    pthread_mutex_init(&c->lock, NULL);
    bk_set_ctx(env, thiz, c);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKImageList_native_1release(JNIEnv *env, jobject thiz)
{
    struct ctx *c = bk_ctx(env, thiz);
    if (c == NULL)
        return;
    bk_set_ctx(env, thiz, NULL);
    free_list(&c->l);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

/* 0 = opened; the list stays open until closefiles */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_open(JNIEnv *env, jobject thiz, jstring file, jstring desc, jboolean isXML)
{
    struct ctx *c = enter(env, thiz);
    char *path;
    int ret;
    if (c == NULL)
        return -1;
    path = bk_strdup(env, file);
    free_list(&c->l);
    ret = read_list(path, &c->l);
    free(path);
    leave(c);
    return ret;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_makebig_1empty(JNIEnv *env, jobject thiz, jstring file, jstring desc)
{
    struct blist l = { 0 };
    char *path = bk_strdup(env, file);
    int ret;
    l.title = file_title(path);
    l.desc = bk_strdup(env, desc);
    ret = write_list(path, &l);
    free(path);
    free_list(&l);
    return ret;
}

/* appends the image file to the open list */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_addBody(JNIEnv *env, jobject thiz, jstring image)
{
    struct ctx *c = enter(env, thiz);
    char *path;
    unsigned char *data;
    uint32_t len;
    int ret = -1;
    if (c == NULL)
        return -1;
    path = bk_strdup(env, image);
    if (c->l.path != NULL && read_file(path, &data, &len) == 0) {
        add_item(&c->l, F_THUMB, data, len);
        ret = write_list(c->l.path, &c->l);
    }
    free(path);
    leave(c);
    return ret;
}

/* appends entry `index` of the list in file `big` to the open list; the first entry added to an
   empty list brings its list type along */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_addBody_1big(JNIEnv *env, jobject thiz, jstring big, jint index)
{
    struct ctx *c = enter(env, thiz);
    struct blist src;
    char *path;
    int ret = -1;
    if (c == NULL)
        return -1;
    path = bk_strdup(env, big);
    if (c->l.path != NULL && read_list(path, &src) == 0) {
        if (index >= 0 && index < src.n) {
            if (c->l.n == 0)
                c->l.type = src.type;
            add_item(&c->l, src.items[index].flags, src.items[index].data, src.items[index].len);
            src.items[index].data = NULL;
            ret = write_list(c->l.path, &c->l);
        }
        free_list(&src);
    }
    free(path);
    leave(c);
    return ret;
}

/* called as (image file, new list file): writes a new list holding that one image */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_makeBig(JNIEnv *env, jobject thiz, jstring image, jstring outfile)
{
    struct blist l = { 0 };
    char *in = bk_strdup(env, image), *out = bk_strdup(env, outfile);
    unsigned char *data;
    uint32_t len;
    int ret = -1;
    if (read_file(in, &data, &len) == 0) {
        l.title = file_title(out);
        add_item(&l, F_THUMB, data, len);
        ret = write_list(out, &l);
        free_list(&l);
    }
    free(in);
    free(out);
    return ret;
}

JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_getType(JNIEnv *env, jobject thiz)
{
    struct ctx *c = enter(env, thiz);
    int t;
    if (c == NULL)
        return 0;
    t = (int)c->l.type;
    leave(c);
    return t;
}

JNIEXPORT jstring JNICALL Java_kr_velrovio_core_BKImageList_getDesc(JNIEnv *env, jobject thiz)
{
    struct ctx *c = enter(env, thiz);
    jstring s;
    if (c == NULL)
        return NULL;
    s = (*env)->NewStringUTF(env, c->l.desc ? c->l.desc : "");
    leave(c);
    return s;
}

JNIEXPORT jstring JNICALL Java_kr_velrovio_core_BKImageList_getTitle(JNIEnv *env, jobject thiz)
{
    struct ctx *c = enter(env, thiz);
    jstring s;
    if (c == NULL)
        return NULL;
    s = (*env)->NewStringUTF(env, c->l.title ? c->l.title : "");
    leave(c);
    return s;
}

/* entries in the thumbnail strip; 0 when nothing is open */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_getLength(JNIEnv *env, jobject thiz)
{
    struct ctx *c = enter(env, thiz);
    int i, n = 0;
    if (c == NULL)
        return 0;
    for (i = 0; i < c->l.n; i++)
        if (c->l.items[i].flags & F_THUMB)
            n++;
    leave(c);
    return n;
}

/* all entries */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_getRealLength(JNIEnv *env, jobject thiz)
{
    struct ctx *c = enter(env, thiz);
    int n;
    if (c == NULL)
        return 0;
    n = c->l.n;
    leave(c);
    return n;
}

JNIEXPORT jbyteArray JNICALL Java_kr_velrovio_core_BKImageList_getItemData(JNIEnv *env, jobject thiz, jint index)
{
    struct ctx *c = enter(env, thiz);
    jbyteArray a = NULL;
    if (c == NULL)
        return NULL;
    if (index >= 0 && index < c->l.n)
        a = to_java(env, c->l.items[index].data, c->l.items[index].len);
    leave(c);
    return a;
}

/* the list's own thumbnail, null when it has none */
JNIEXPORT jbyteArray JNICALL Java_kr_velrovio_core_BKImageList_getThumbItemData(JNIEnv *env, jobject thiz)
{
    struct ctx *c = enter(env, thiz);
    jbyteArray a = NULL;
    if (c == NULL)
        return NULL;
    if (c->l.cover_len > 0)
        a = to_java(env, c->l.cover, c->l.cover_len);
    leave(c);
    return a;
}

/* the image of the index-th thumbnail strip entry */
JNIEXPORT jbyteArray JNICALL Java_kr_velrovio_core_BKImageList_getThumbItemData2(JNIEnv *env, jobject thiz, jint index)
{
    struct ctx *c = enter(env, thiz);
    jbyteArray a = NULL;
    int k;
    if (c == NULL)
        return NULL;
    if ((k = thumb_index(&c->l, index)) >= 0)
        a = to_java(env, c->l.items[k].data, c->l.items[k].len);
    leave(c);
    return a;
}

/* the entry index (the key for getItemData) of the index-th thumbnail strip entry */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_getThumbItemData_1index(JNIEnv *env, jobject thiz, jint index)
{
    struct ctx *c = enter(env, thiz);
    int k;
    if (c == NULL)
        return -1;
    k = thumb_index(&c->l, index);
    leave(c);
    return k;
}

/* 1 when the list has its own thumbnail */
JNIEXPORT jint JNICALL Java_kr_velrovio_core_BKImageList_getThumbCount(JNIEnv *env, jobject thiz)
{
    struct ctx *c = enter(env, thiz);
    int n;
    if (c == NULL)
        return 0;
    n = c->l.cover_len > 0;
    leave(c);
    return n;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKImageList_closefiles(JNIEnv *env, jobject thiz)
{
    struct ctx *c = enter(env, thiz);
    if (c == NULL)
        return;
    free_list(&c->l);
    leave(c);
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKImageList_test(JNIEnv *env, jobject thiz, jbyteArray bb)
{
}
