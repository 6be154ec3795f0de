/* Stand-in for the native "renderer" library: the world renderer and editor behind the native
 * methods of AndroidLauncher, ChunksRenderer, WorldScreen, SelectingScreen and PlacingScreen.
 * World, area and building handles are one small struct; handle 0 is tolerated everywhere.
 *
 * World data, in the world's LevelDB (the DB handle of the "leveldb" stand-in):
 *   key "b:<cx>:<cz>:<lx>:<lz>:<y>" -> block name (e.g. "minecraft:stone"); chunk cx/cz of 16x16
 *   columns, lx/lz 0..15 inside it, y the block level.
 *   key "~local_player" -> little-endian NBT compound whose float list "Pos" is the player's x y z.
 * Building format: text lines "x y z name", one per block: x and z the column inside the building
 *   (0 .. chunksOnX*16-1 and 0 .. chunksOnY*16-1, counted from the selection's first chunk), y the
 *   block level, name the block.
 *   Folder form, written by nativeSaveSelectedChunksOnDisk as <dirPath>/<dirName>/: one file
 *   "<cx>_<cz>" per chunk of the building holding its blocks' lines.
 *   Single-file form: all the lines in one file.
 * Chunk builds write one textured quad (two triangles) over a chunk's blocks, at their top, through
 * ChunksRenderer.getFloatBuffer(): x y z u v shade (3D) or x z u v shade (2D), 32 units a block.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <dirent.h>
#include <sys/stat.h>
#include <leveldb/c.h>

#define WORLD_TOP 256
#define FN(cls, m) Java_com_talderex_isometricviewer_##cls##_##m

typedef struct { int x, y, z; char name[64]; } block;
typedef struct {
    leveldb_t *db;           /* world and area */
    int limit, pos;          /* vertex limit and write cursor, in floats */
    int worldTop, top, chunksX, chunksZ, lo[3], hi[3];
    block *b; int n, cap;    /* area: selected columns' blocks (world coordinates); building: its blocks;
                                NULL for a world, whose blocks are read from its database */
} handle;

static struct { char name[64]; int id; } *palette; static int npalette;
static struct { char name[64]; float uv[6]; } *uvs; static int nuvs;

static handle *H(jlong ref) { return (handle *) (intptr_t) ref; }

static handle *new_handle(jlong db, int worldTop, int top) {
    handle *h = calloc(1, sizeof *h);
    h->db = (leveldb_t *) (intptr_t) db;
    h->worldTop = worldTop;
    h->top = top;
    return h;
}

static void add_block(handle *h, int x, int y, int z, const char *name, size_t len) {
    if (h->n == h->cap) h->b = realloc(h->b, (h->cap = h->cap ? h->cap * 2 : 64) * sizeof(block));
    block *k = &h->b[h->n++];
    k->x = x; k->y = y; k->z = z;
    if (len > 63) len = 63;
    memcpy(k->name, name, len);
    k->name[len] = 0;
}

/* Appends the world's blocks whose keys start with prefix (a chunk or a column), in world coordinates. */
static void read_blocks(leveldb_t *db, const char *prefix, handle *out) {
    if (!db) return;
    leveldb_readoptions_t *ro = leveldb_readoptions_create();
    leveldb_iterator_t *it = leveldb_create_iterator(db, ro);
    size_t plen = strlen(prefix), klen, vlen;
    for (leveldb_iter_seek(it, prefix, plen); leveldb_iter_valid(it); leveldb_iter_next(it)) {
        const char *k = leveldb_iter_key(it, &klen);
        char key[80];
        int cx, cz, lx, lz, y;
        if (klen < plen || memcmp(k, prefix, plen) != 0 || klen >= sizeof key) break;
        memcpy(key, k, klen);
        key[klen] = 0;
        if (sscanf(key, "b:%d:%d:%d:%d:%d", &cx, &cz, &lx, &lz, &y) == 5) {
            const char *v = leveldb_iter_value(it, &vlen);
            add_block(out, cx * 16 + lx, y, cz * 16 + lz, v, vlen);
        }
    }
    leveldb_iter_destroy(it);
    leveldb_readoptions_destroy(ro);
}

static void uv_of(const char *name, float *uv) {
    char region[16] = "102";
    for (int i = 0; i < npalette; i++)
        if (strcmp(palette[i].name, name) == 0) { snprintf(region, sizeof region, "%d", palette[i].id); break; }
    for (int pass = 0; pass < 2; pass++, strcpy(region, "102"))
        for (int i = 0; i < nuvs; i++)
            if (strcmp(uvs[i].name, region) == 0) { memcpy(uv, uvs[i].uv, sizeof uvs[i].uv); return; }
    memset(uv, 0, 6 * sizeof(float));
}

/* One quad over the chunk's blocks with levels minY..maxY, at the top of the highest one. */
static void build_chunk(JNIEnv *env, jobject thiz, handle *h, int cx, int cz, int minY, int maxY, int fpv) {
    if (!h) return;
    handle tmp = {0}, *src = h;
    if (!h->b) {
        char prefix[40];
        snprintf(prefix, sizeof prefix, "b:%d:%d:", cx, cz);
        read_blocks(h->db, prefix, src = &tmp);
    }
    int x0 = 16, x1 = -1, z0 = 16, z1 = -1, top = -(1 << 30);
    const char *topName = "";
    for (int i = 0; i < src->n; i++) {
        block *k = &src->b[i];
        if (k->x >> 4 != cx || k->z >> 4 != cz || k->y < minY || k->y > maxY) continue;
        int lx = k->x & 15, lz = k->z & 15;
        if (lx < x0) x0 = lx;
        if (lx > x1) x1 = lx;
        if (lz < z0) z0 = lz;
        if (lz > z1) z1 = lz;
        if (k->y >= top) { top = k->y; topName = k->name; }
    }
    if (x1 >= 0 && thiz) {
        float uv[6];
        uv_of(topName, uv);
        float X0 = (cx * 16 + x0) * 32.f, X1 = (cx * 16 + x1 + 1) * 32.f, Z0 = (cz * 16 + z0) * 32.f, Z1 = (cz * 16 + z1 + 1) * 32.f;
        float Y = (top + 1) * 32.f;
        /* Counter-clockwise seen from above: A(X0,Z0) B(X0,Z1) C(X1,Z1) D(X1,Z0). */
        float c[4][5] = {{X0, Z0, uv[0], uv[1], 1}, {X0, Z1, uv[0], uv[3], 1}, {X1, Z1, uv[2], uv[3], 1}, {X1, Z0, uv[2], uv[1], 1}};
        int tri[6] = {0, 1, 2, 0, 2, 3};
        jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "getFloatBuffer", "()Ljava/nio/FloatBuffer;");
        for (int t = 0; get && t < 2; t++) {
            /* Called before each triangle: at the limit Java opens a fresh buffer and resets the cursor. */
            jobject fb = (*env)->CallObjectMethod(env, thiz, get);
            if (!fb || (*env)->ExceptionCheck(env)) break;
            float *buf = (*env)->GetDirectBufferAddress(env, fb);
            jlong cap = (*env)->GetDirectBufferCapacity(env, fb);
            if (!buf || h->pos + 3 * fpv > cap || (h->limit && h->pos >= h->limit)) break;
            for (int v = 0; v < 3; v++) {
                float *c1 = c[tri[t * 3 + v]], *o = buf + h->pos;
                *o++ = c1[0];
                if (fpv == 6) *o++ = Y;
                memcpy(o, c1 + 1, 4 * sizeof(float));
                h->pos += fpv;
            }
            (*env)->DeleteLocalRef(env, fb);
        }
    }
    free(tmp.b);
}

static void pos_of(handle *h, float *p) {
    p[0] = p[1] = p[2] = 0;
    if (!h || !h->db) return;
    size_t len;
    char *err = NULL;
    leveldb_readoptions_t *ro = leveldb_readoptions_create();
    char *v = leveldb_get(h->db, ro, "~local_player", 13, &len, &err);
    leveldb_readoptions_destroy(ro);
    leveldb_free(err);
    if (!v) return;
    /* TAG_List "Pos" of TAG_Float, count (4 bytes), then three little-endian floats */
    char *at = memmem(v, len, "\x09\x03\x00Pos\x05", 7);
    if (at && at + 7 + 4 + 12 <= v + len) memcpy(p, at + 11, 12);
    leveldb_free(v);
}

static void throw_status(JNIEnv *env, const char *err) {
    const char *cls = strncmp(err, "Corruption", 10) == 0 ? "com/talderex/isometricviewer/Utils/LevelDB/DatabaseCorruptException"
            : strncmp(err, "NotFound", 8) == 0 ? "com/talderex/isometricviewer/Utils/LevelDB/NotFoundException"
            : strncmp(err, "Invalid argument", 16) == 0 ? "com/talderex/isometricviewer/Utils/LevelDB/InvalidArgumentException"
            : strncmp(err, "Not implemented", 15) == 0 ? "com/talderex/isometricviewer/Utils/LevelDB/NotSupportedException" : "java/io/IOException";
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, err);
}

/* ---- palette and UV maps (global) ---- */

JNIEXPORT void JNICALL FN(AndroidLauncher, addBlockToMap)(JNIEnv *env, jobject thiz, jstring jname, jint id) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    palette = realloc(palette, (npalette + 1) * sizeof *palette);
    snprintf(palette[npalette].name, sizeof palette->name, "%s", name);
    palette[npalette++].id = id;
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT jboolean JNICALL FN(AndroidLauncher, nameIdMapIsEmpty)(JNIEnv *env, jobject thiz) { return npalette == 0; }

JNIEXPORT void JNICALL FN(View_ChunksRenderer, nativeSetUV)(JNIEnv *env, jclass cls, jstring jname, jfloatArray uv) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    uvs = realloc(uvs, (nuvs + 1) * sizeof *uvs);
    snprintf(uvs[nuvs].name, sizeof uvs->name, "%s", name);
    (*env)->GetFloatArrayRegion(env, uv, 0, 6, uvs[nuvs++].uv);
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT jboolean JNICALL FN(View_ChunksRenderer, nativeUVMapIsEmpty)(JNIEnv *env, jclass cls) { return nuvs == 0; }

/* ---- world and selected area ---- */

JNIEXPORT jlong JNICALL FN(Screen_WorldScreen, nativeCreateWorld)(JNIEnv *env, jobject thiz, jlong db) {
    return (jlong) (intptr_t) new_handle(db, WORLD_TOP, WORLD_TOP - 1);
}

JNIEXPORT jlong JNICALL FN(Screen_SelectingScreen, nativeCreateSelectedArea)(JNIEnv *env, jobject thiz, jlong db) {
    handle *h = new_handle(db, WORLD_TOP, WORLD_TOP - 1);
    h->b = malloc(sizeof(block));
    return (jlong) (intptr_t) h;
}

/* Reads the world's blocks of the columns marked in mask[localX][localZ] into the area. */
JNIEXPORT void JNICALL FN(Screen_SelectingScreen, nativeLoadChunkArea)(JNIEnv *env, jobject thiz, jlong ref, jint cx, jint cz, jobjectArray mask) {
    handle *h = H(ref);
    if (!h) return;
    for (int lx = 0; lx < 16; lx++) {
        jbooleanArray row = (*env)->GetObjectArrayElement(env, mask, lx);
        jboolean m[16];
        (*env)->GetBooleanArrayRegion(env, row, 0, 16, m);
        (*env)->DeleteLocalRef(env, row);
        for (int lz = 0; lz < 16; lz++) {
            char prefix[48];
            snprintf(prefix, sizeof prefix, "b:%d:%d:%d:%d:", cx, cz, lx, lz);
            if (m[lz]) read_blocks(h->db, prefix, h);
        }
    }
}

/* Writes the area's blocks with levels minY..maxY as a building in folder form to <dirPath>/<dirName>/. */
JNIEXPORT void JNICALL FN(Screen_SelectingScreen, nativeSaveSelectedChunksOnDisk)(JNIEnv *env, jobject thiz, jlong ref,
        jstring jdir, jstring jname, jint minChunkX, jint minChunkZ, jint minY, jint maxY) {
    handle *h = H(ref);
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL), *name = (*env)->GetStringUTFChars(env, jname, NULL);
    char path[4096], file[4200], open[4200] = "";
    FILE *f = NULL;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    mkdir(dir, 0755);
    mkdir(path, 0755);
    for (int i = 0; h && i < h->n; i++) {
        block *k = &h->b[i];
        int x = k->x - minChunkX * 16, z = k->z - minChunkZ * 16;
        if (k->y < minY || k->y > maxY || x < 0 || z < 0) continue;
        snprintf(file, sizeof file, "%s/%d_%d", path, x >> 4, z >> 4);
        if (strcmp(file, open) != 0) {
            if (f) fclose(f);
            f = fopen(strcpy(open, file), "a");
        }
        if (f) fprintf(f, "%d %d %d %s\n", x, k->y, z, k->name);
    }
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

/* ---- building ---- */

static void read_building_file(handle *h, const char *path) {
    FILE *f = fopen(path, "r");
    int x, y, z;
    char name[64];
    while (f && fscanf(f, "%d %d %d %63s", &x, &y, &z, name) == 4) add_block(h, x, y, z, name, strlen(name));
    if (f) fclose(f);
}

JNIEXPORT jlong JNICALL FN(Screen_PlacingScreen, nativeCreateBuilding)(JNIEnv *env, jclass cls, jstring jdir, jstring jname,
        jboolean isFolder, jint worldTop, jint topY, jint bottomY, jint chunksX, jint chunksZ) {
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL), *name = (*env)->GetStringUTFChars(env, jname, NULL);
    handle *h = new_handle(0, worldTop, topY);
    char path[4096], file[8192];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    h->b = malloc(sizeof(block));
    h->chunksX = chunksX;
    h->chunksZ = chunksZ;
    if (isFolder) {
        DIR *d = opendir(path);
        for (struct dirent *e; d && (e = readdir(d));) {
            snprintf(file, sizeof file, "%s/%s", path, e->d_name);
            if (e->d_name[0] != '.') read_building_file(h, file);
        }
        if (d) closedir(d);
    } else {
        read_building_file(h, path);
    }
    int lo[3] = {0, bottomY, 0}, hi[3] = {chunksX * 16 - 1, topY, chunksZ * 16 - 1};
    for (int i = 0; i < h->n; i++) {
        int *p = &h->b[i].x;
        for (int a = 0; a < 3; a++) {
            if (i == 0 || p[a] < lo[a]) lo[a] = p[a];
            if (i == 0 || p[a] > hi[a]) hi[a] = p[a];
        }
    }
    memcpy(h->lo, lo, sizeof lo);
    memcpy(h->hi, hi, sizeof hi);
    h->top = hi[1];
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL FN(Screen_PlacingScreen, nativeGetBuildingLeftX)(JNIEnv *env, jobject t, jlong r) { return r ? H(r)->lo[0] : 0; }
JNIEXPORT jint JNICALL FN(Screen_PlacingScreen, nativeGetBuildingRightX)(JNIEnv *env, jobject t, jlong r) { return r ? H(r)->hi[0] : 0; }
JNIEXPORT jint JNICALL FN(Screen_PlacingScreen, nativeGetBuildingBottomY)(JNIEnv *env, jobject t, jlong r) { return r ? H(r)->lo[1] : 0; }
JNIEXPORT jint JNICALL FN(Screen_PlacingScreen, nativeGetBuildingTopY)(JNIEnv *env, jobject t, jlong r) { return r ? H(r)->hi[1] : 0; }
JNIEXPORT jint JNICALL FN(Screen_PlacingScreen, nativeGetBuildingFrontZ)(JNIEnv *env, jobject t, jlong r) { return r ? H(r)->lo[2] : 0; }
JNIEXPORT jint JNICALL FN(Screen_PlacingScreen, nativeGetBuildingRearZ)(JNIEnv *env, jobject t, jlong r) { return r ? H(r)->hi[2] : 0; }

/* Writes the building into the world: turned by rotation (degrees) inside its chunk box, moved
 * back by the pan (x, z in units of 32 a block), its bottom level on floorY. */
JNIEXPORT void JNICALL FN(View_ChunksRenderer, nativePutBuildingInMinecraft)(JNIEnv *env, jobject thiz, jlong ref, jlong worldRef,
        jint rotation, jfloat x, jint floorY, jfloat z) {
    handle *h = H(ref), *w = H(worldRef);
    if (!h || !w || !w->db) { throw_status(env, "world or building is not open"); return; }
    int W = h->chunksX * 16, D = h->chunksZ * 16, dx = (int) lroundf(x / 32), dz = (int) lroundf(z / 32);
    leveldb_writebatch_t *batch = leveldb_writebatch_create();
    for (int i = 0; i < h->n; i++) {
        block *k = &h->b[i];
        int bx = rotation == 90 ? D - 1 - k->z : rotation == 180 ? W - 1 - k->x : rotation == 270 ? k->z : k->x;
        int bz = rotation == 90 ? k->x : rotation == 180 ? D - 1 - k->z : rotation == 270 ? W - 1 - k->x : k->z;
        int by = floorY + k->y - h->lo[1];
        char key[80];
        bx -= dx;
        bz -= dz;
        snprintf(key, sizeof key, "b:%d:%d:%d:%d:%d", bx >> 4, bz >> 4, bx & 15, bz & 15, by);
        leveldb_writebatch_put(batch, key, strlen(key), k->name, strlen(k->name));
    }
    char *err = NULL;
    leveldb_writeoptions_t *wo = leveldb_writeoptions_create();
    leveldb_write(w->db, wo, batch, &err);
    leveldb_writeoptions_destroy(wo);
    leveldb_writebatch_destroy(batch);
    if (err) { throw_status(env, err); leveldb_free(err); }
}

/* ---- renderer state, shared by world, area and building handles ---- */

JNIEXPORT void JNICALL FN(View_ChunksRenderer, nativeBuildChunk3D)(JNIEnv *env, jobject thiz, jlong r, jint cx, jint cz, jint minY, jint maxY) {
    build_chunk(env, thiz, H(r), cx, cz, minY, maxY, 6);
}
JNIEXPORT void JNICALL FN(View_ChunksRenderer, nativeBuildChunk2D)(JNIEnv *env, jobject thiz, jlong r, jint cx, jint cz) {
    build_chunk(env, thiz, H(r), cx, cz, -(1 << 30), 1 << 30, 5);
}
JNIEXPORT void JNICALL FN(View_ChunksRenderer, nativeSetVertexLimit)(JNIEnv *env, jobject t, jlong r, jint limit) { if (r) H(r)->limit = limit; }
JNIEXPORT void JNICALL FN(View_ChunksRenderer, nativeSetVertexPosition)(JNIEnv *env, jobject t, jlong r, jint pos) { if (r) H(r)->pos = pos; }
JNIEXPORT jint JNICALL FN(View_ChunksRenderer, nativeGetVertexPosition)(JNIEnv *env, jobject t, jlong r) { return r ? H(r)->pos : 0; }
JNIEXPORT jint JNICALL FN(View_ChunksRenderer, nativeGetWorldTop)(JNIEnv *env, jobject t, jlong r) { return r ? H(r)->worldTop : WORLD_TOP; }

/* Highest block level of an area or building, else its given top. */
JNIEXPORT jint JNICALL FN(View_ChunksRenderer, nativeGetTopY)(JNIEnv *env, jobject t, jlong r) {
    handle *h = H(r);
    if (!h) return WORLD_TOP - 1;
    int top = h->n ? h->b[0].y : h->top;
    for (int i = 1; i < h->n; i++) if (h->b[i].y > top) top = h->b[i].y;
    return top;
}

JNIEXPORT jfloat JNICALL FN(View_ChunksRenderer, nativeGetPlayerX)(JNIEnv *env, jobject t, jlong r) { float p[3]; pos_of(H(r), p); return p[0]; }
JNIEXPORT jfloat JNICALL FN(View_ChunksRenderer, nativeGetPlayerY)(JNIEnv *env, jobject t, jlong r) { float p[3]; pos_of(H(r), p); return p[1]; }
JNIEXPORT jfloat JNICALL FN(View_ChunksRenderer, nativeGetPlayerZ)(JNIEnv *env, jobject t, jlong r) { float p[3]; pos_of(H(r), p); return p[2]; }
JNIEXPORT jint JNICALL FN(View_ChunksRenderer, nativeGetPlayerChunkX)(JNIEnv *env, jobject t, jlong r) { float p[3]; pos_of(H(r), p); return (int) floorf(p[0]) >> 4; }
JNIEXPORT jint JNICALL FN(View_ChunksRenderer, nativeGetPlayerChunkY)(JNIEnv *env, jobject t, jlong r) { float p[3]; pos_of(H(r), p); return (int) floorf(p[1]) >> 4; }
JNIEXPORT jint JNICALL FN(View_ChunksRenderer, nativeGetPlayerChunkZ)(JNIEnv *env, jobject t, jlong r) { float p[3]; pos_of(H(r), p); return (int) floorf(p[2]) >> 4; }

JNIEXPORT void JNICALL FN(View_ChunksRenderer, nativeDispose)(JNIEnv *env, jobject t, jlong r) {
    if (r) { free(H(r)->b); free(H(r)); }
}
