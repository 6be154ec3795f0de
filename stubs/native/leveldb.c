/* Stand-in for the native "leveldb" library behind com.talderex.isometricviewer.Utils.LevelDB.DB:
 * opens a world's db/ folder with Debian's LevelDB (leveldb/c.h); the handle is the leveldb_t*,
 * which the "renderer" stand-in uses as well. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <sys/stat.h>
#include <leveldb/c.h>

#define EXC "com/talderex/isometricviewer/Utils/LevelDB/"

/* Throws the exception that matches a LevelDB status text ("Corruption: ...", "NotFound: ", ...). */
static void throw_status(JNIEnv *env, const char *err) {
    const char *cls = strncmp(err, "Corruption", 10) == 0 ? EXC "DatabaseCorruptException"
            : strncmp(err, "NotFound", 8) == 0 ? EXC "NotFoundException"
            : strncmp(err, "Invalid argument", 16) == 0 ? EXC "InvalidArgumentException"
            : strncmp(err, "Not implemented", 15) == 0 ? EXC "NotSupportedException" : "java/io/IOException";
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, err);
}

JNIEXPORT jlong JNICALL Java_com_talderex_isometricviewer_Utils_LevelDB_DB_nativeOpen(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char current[4096], *err = NULL;
    struct stat st;
    leveldb_t *db = NULL;
    /* LevelDB makes the folder and its LOCK/LOG files before it finds CURRENT missing, so a missing
     * database is told here, before anything is written. */
    snprintf(current, sizeof current, "%s/CURRENT", path);
    if (stat(current, &st) != 0) {
        snprintf(current, sizeof current, "NotFound: %s: no database", path);
        throw_status(env, current);
    } else {
        leveldb_options_t *opt = leveldb_options_create();
        leveldb_options_set_create_if_missing(opt, 0);
        db = leveldb_open(opt, path, &err);
        leveldb_options_destroy(opt);
        if (err) { throw_status(env, err); leveldb_free(err); }
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return (jlong) (intptr_t) db;
}

JNIEXPORT void JNICALL Java_com_talderex_isometricviewer_Utils_LevelDB_DB_nativeClose(JNIEnv *env, jclass cls, jlong ref) {
    if (ref) leveldb_close((leveldb_t *) (intptr_t) ref);
}

/* The local player's record (any id: only id 0, the local player, is ever asked for), or null. */
JNIEXPORT jbyteArray JNICALL Java_com_talderex_isometricviewer_Utils_LevelDB_DB_nativeGetPlayerFromDB(JNIEnv *env, jclass cls, jlong ref, jlong id) {
    if (!ref) return NULL;
    size_t len;
    char *err = NULL;
    leveldb_readoptions_t *ro = leveldb_readoptions_create();
    char *val = leveldb_get((leveldb_t *) (intptr_t) ref, ro, "~local_player", 13, &len, &err);
    leveldb_readoptions_destroy(ro);
    if (err) leveldb_free(err);
    if (!val) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (jbyte *) val);
    leveldb_free(val);
    return out;
}
