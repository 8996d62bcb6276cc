/*
 * Stand-in for the face engine's native library (libmpmovie), which can't be had here.
 * It keeps each movie's state and answers MpMovieIf's natives: it reads a content folder's
 * engine data (movie.conf: fps, width, height, faces), checks and keeps face data, makes a
 * face handle for each GenerateFace request on its own thread, and gives one-colour face item
 * images. It renders nothing: the render calls succeed and draw no faces.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { kSuccess = 0, kErrorOthers = -1, kErrorInvalidParam = -2, kErrorInvalidState = -4, kErrorIO = -6 };
enum { kKeyFps = 1, kKeyWidth = 2, kKeyHeight = 3, kKeyFaces = 5 };
#define MAX_FACES 16

typedef struct {
    pthread_mutex_t lock;
    char *workArea;
    int loaded, fps, width, height, faces;
    int faceSet[MAX_FACES];
    jlong *handles;          /* face handles issued by nativeGenerateFace */
    int handleCount;
    jlong nextHandle;
    jobject listener;        /* global ref to the MpMovieIf */
} Movie;

typedef struct { Movie *movie; int index; } GenerateJob;

static JavaVM *sVm;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) { sVm = vm; return JNI_VERSION_1_6; }

static char *copyString(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static int findHandle(Movie *m, jlong h) {
    for (int i = 0; i < m->handleCount; i++) if (m->handles[i] == h) return i;
    return -1;
}

#define FN(name) Java_com_velvavan_mpmovie_MpMovieIf_##name
#define MOVIE ((Movie *)(intptr_t)obj)

JNIEXPORT jlong JNICALL FN(nativeCreateMpMovie)(JNIEnv *env, jclass c, jstring path) {
    Movie *m = calloc(1, sizeof(Movie));
    pthread_mutex_init(&m->lock, NULL);
    m->workArea = copyString(env, path);
    m->nextHandle = 1;
    return (jlong)(intptr_t)m;
}

JNIEXPORT jint JNICALL FN(nativeSetWorkArea)(JNIEnv *env, jclass c, jlong obj, jstring path) {
    free(MOVIE->workArea);
    MOVIE->workArea = copyString(env, path);
    return kSuccess;
}

JNIEXPORT jint JNICALL FN(nativeSetMovieData)(JNIEnv *env, jclass c, jlong obj, jstring path) {
    if (path == NULL) return kErrorInvalidParam;
    char *dir = copyString(env, path);
    char file[4096];
    snprintf(file, sizeof file, "%smovie.conf", dir);
    free(dir);
    FILE *f = fopen(file, "r");
    if (f == NULL) return kErrorIO;
    int fps = 0, width = 0, height = 0, faces = 0;
    char line[256];
    while (fgets(line, sizeof line, f)) {
        sscanf(line, "fps=%d", &fps);
        sscanf(line, "width=%d", &width);
        sscanf(line, "height=%d", &height);
        sscanf(line, "faces=%d", &faces);
    }
    fclose(f);
    if (fps <= 0 || width <= 0 || height <= 0 || faces <= 0 || faces > MAX_FACES) return kErrorIO;
    Movie *m = MOVIE;
    pthread_mutex_lock(&m->lock);
    m->fps = fps; m->width = width; m->height = height; m->faces = faces;
    memset(m->faceSet, 0, sizeof m->faceSet);
    m->loaded = 1;
    pthread_mutex_unlock(&m->lock);
    return kSuccess;
}

JNIEXPORT jint JNICALL FN(nativeClearData)(JNIEnv *env, jclass c, jlong obj) {
    Movie *m = MOVIE;
    pthread_mutex_lock(&m->lock);
    m->loaded = 0;
    memset(m->faceSet, 0, sizeof m->faceSet);
    pthread_mutex_unlock(&m->lock);
    return kSuccess;
}

JNIEXPORT jint JNICALL FN(nativeSetCallbackListener)(JNIEnv *env, jclass c, jlong obj, jobject movie) {
    if (MOVIE->listener) (*env)->DeleteGlobalRef(env, MOVIE->listener);
    MOVIE->listener = movie ? (*env)->NewGlobalRef(env, movie) : NULL;
    return kSuccess;
}

/* Makes the face on its own thread, then reports it through MpMovieIf.generateFaceFinished. */
static void *generate(void *arg) {
    GenerateJob *job = arg;
    Movie *m = job->movie;
    pthread_mutex_lock(&m->lock);
    jlong handle = m->nextHandle++;
    m->handles = realloc(m->handles, sizeof(jlong) * (m->handleCount + 1));
    m->handles[m->handleCount++] = handle;
    pthread_mutex_unlock(&m->lock);

    JNIEnv *env;
    if ((*sVm)->AttachCurrentThread(sVm, (void **)&env, NULL) == JNI_OK) {
        if (m->listener) {
            jclass cls = (*env)->GetObjectClass(env, m->listener);
            jmethodID done = (*env)->GetMethodID(env, cls, "generateFaceFinished", "(IIJZ)V");
            if (done) (*env)->CallVoidMethod(env, m->listener, done, job->index, kSuccess, handle, JNI_FALSE);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        }
        (*sVm)->DetachCurrentThread(sVm);
    }
    free(job);
    return NULL;
}

JNIEXPORT jint JNICALL FN(nativeGenerateFace)(JNIEnv *env, jclass c, jlong obj, jint index, jobject bmp) {
    GenerateJob *job = malloc(sizeof *job);
    job->movie = MOVIE;
    job->index = index;
    pthread_t t;
    if (pthread_create(&t, NULL, generate, job) != 0) { free(job); return kErrorOthers; }
    pthread_detach(t);
    return kSuccess;
}

static jint setFace(Movie *m, jint index, int valid) {
    if (!m->loaded) return kErrorInvalidState;
    if (index < 0 || index >= m->faces) return kErrorInvalidParam;
    if (!valid) return kErrorIO;
    m->faceSet[index] = 1;
    return kSuccess;
}

JNIEXPORT jint JNICALL FN(nativeSetFaceDataWithPath)(JNIEnv *env, jclass c, jlong obj, jint index,
        jstring facePath, jstring partsPath, jboolean autoExp, jboolean deco) {
    char *p = copyString(env, facePath);
    int exists = p != NULL && access(p, R_OK) == 0;
    free(p);
    pthread_mutex_lock(&MOVIE->lock);
    jint r = setFace(MOVIE, index, exists);
    pthread_mutex_unlock(&MOVIE->lock);
    return r;
}

JNIEXPORT jint JNICALL FN(nativeSetFaceDataWithObj)(JNIEnv *env, jclass c, jlong obj, jint index,
        jlong face, jstring partsPath, jboolean autoExp, jboolean deco) {
    pthread_mutex_lock(&MOVIE->lock);
    jint r = findHandle(MOVIE, face) < 0 ? kErrorInvalidParam : setFace(MOVIE, index, 1);
    pthread_mutex_unlock(&MOVIE->lock);
    return r;
}

JNIEXPORT jint JNICALL FN(nativeClearFaceData)(JNIEnv *env, jclass c, jlong obj, jint index) {
    Movie *m = MOVIE;
    pthread_mutex_lock(&m->lock);
    jint r = (index < 0 || index >= MAX_FACES || !m->faceSet[index]) ? kErrorInvalidParam : kSuccess;
    if (r == kSuccess) m->faceSet[index] = 0;
    pthread_mutex_unlock(&m->lock);
    return r;
}

JNIEXPORT jint JNICALL FN(nativeFreeFaceData)(JNIEnv *env, jclass c, jlong obj, jlong face) {
    Movie *m = MOVIE;
    pthread_mutex_lock(&m->lock);
    int i = findHandle(m, face);
    if (i >= 0) m->handles[i] = m->handles[--m->handleCount];
    pthread_mutex_unlock(&m->lock);
    return i < 0 ? kErrorInvalidParam : kSuccess;
}

JNIEXPORT jint JNICALL FN(nativeGetIntParam)(JNIEnv *env, jclass c, jlong obj, jint key) {
    Movie *m = MOVIE;
    switch (key) {
        case kKeyFps: return m->fps;
        case kKeyWidth: return m->width;
        case kKeyHeight: return m->height;
        case kKeyFaces: return m->faces;
        default: return kErrorInvalidParam;
    }
}

JNIEXPORT jint JNICALL FN(nativeGetFaceItemImageWidth)(JNIEnv *env, jclass c, jlong obj, jint index, jint mode) {
    return 64;
}

/* Fills the given bitmap with one colour: blue for the decoration item, white for the mask. */
JNIEXPORT jint JNICALL FN(nativeGetFaceItemImage)(JNIEnv *env, jclass c, jlong obj, jint index, jint mode, jobject bmp) {
    if (bmp == NULL || mode < 0 || mode > 1) return kErrorInvalidParam;
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID erase = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
    (*env)->CallVoidMethod(env, bmp, erase, mode == 0 ? (jint)0xFF1E88E5 : (jint)0xFFFFFFFF);
    return (*env)->ExceptionCheck(env) ? kErrorOthers : kSuccess;
}

JNIEXPORT jint JNICALL FN(nativePrepare)(JNIEnv *env, jclass c, jlong obj) { return kSuccess; }
JNIEXPORT jint JNICALL FN(nativePlay)(JNIEnv *env, jclass c, jlong obj) { return kSuccess; }
JNIEXPORT jint JNICALL FN(nativeDrawFace)(JNIEnv *env, jclass c, jlong obj, jlong msec, jint w, jint h) { return kSuccess; }
JNIEXPORT jint JNICALL FN(nativeStop)(JNIEnv *env, jclass c, jlong obj) { return kSuccess; }
