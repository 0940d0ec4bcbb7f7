/* Stand-in for libcomScore, the JNI engine of comScore's analytics package (com.comscore:android-analytics),
 * which ships it for Android devices only. It has just the native methods that ComScoreManager's calls
 * reach: the publisher and application settings (publishers found by id, their persistent labels), the
 * content and advertisement metadata builders, and a streaming session whose state follows notifyPlay /
 * notifyPause / notifyEnd / notifySeekStart. Each state change is handed to the session's StreamingListeners
 * with the labels of its current metadata. Measurements are sent nowhere. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_OBJECTS 1024
#define MAX_LABELS 48
#define MAX_LISTENERS 4
#define MAX_PUBLISHERS 4
/* com.comscore.streaming.State */
#define IDLE 0
#define PLAYING 2
#define PAUSED 3
#define SEEKING_DURING_PLAYBACK 9
#define SEEKING_DURING_PAUSE 11

typedef struct {
    int count;
    char *keys[MAX_LABELS], *values[MAX_LABELS];
    int state;
    jlong metadata;
    jobject listeners[MAX_LISTENERS];
} Object;

static Object *objects[MAX_OBJECTS];
static int objectCount = 0;
static int logLevel = 0;
static char *settings[4]; /* application name, version, id, data dir */
static jlong publishers[MAX_PUBLISHERS];
static int publisherCount = 0;

static jlong create(void) {
    if (objectCount >= MAX_OBJECTS) return 0;
    objects[objectCount] = calloc(1, sizeof(Object));
    return ++objectCount;
}

static Object *get(jlong id) {
    return id > 0 && id <= objectCount ? objects[id - 1] : NULL;
}

static char *copyString(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void put(jlong id, const char *key, const char *value) {
    Object *o = get(id);
    if (o == NULL || value == NULL) return;
    for (int i = 0; i < o->count; i++) {
        if (strcmp(o->keys[i], key) == 0) {
            free(o->values[i]);
            o->values[i] = strdup(value);
            return;
        }
    }
    if (o->count < MAX_LABELS) {
        o->keys[o->count] = strdup(key);
        o->values[o->count++] = strdup(value);
    }
}

static void putString(JNIEnv *env, jlong id, const char *key, jstring value) {
    char *s = copyString(env, value);
    put(id, key, s);
    free(s);
}

static void putLong(jlong id, const char *key, jlong value) {
    char s[32];
    snprintf(s, sizeof s, "%lld", (long long) value);
    put(id, key, s);
}

static jlong build(jlong builder) {
    jlong id = create();
    Object *from = get(builder);
    for (int i = 0; from != NULL && i < from->count; i++) put(id, from->keys[i], from->values[i]);
    return id;
}

static const char *label(jlong id, const char *key) {
    Object *o = get(id);
    for (int i = 0; o != NULL && i < o->count; i++) {
        if (strcmp(o->keys[i], key) == 0) return o->values[i];
    }
    return NULL;
}

/* Hands the change to the listeners: onStateChanged(old, new, labels of the current metadata). */
static void setState(JNIEnv *env, jlong id, int state) {
    Object *o = get(id);
    if (o == NULL || o->state == state) return;
    int old = o->state;
    o->state = state;
    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID init = (*env)->GetMethodID(env, mapClass, "<init>", "()V");
    jmethodID putMethod = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject labels = (*env)->NewObject(env, mapClass, init);
    Object *m = get(o->metadata);
    for (int i = 0; m != NULL && i < m->count; i++) {
        (*env)->CallObjectMethod(env, labels, putMethod, (*env)->NewStringUTF(env, m->keys[i]),
                                 (*env)->NewStringUTF(env, m->values[i]));
    }
    for (int i = 0; i < MAX_LISTENERS; i++) {
        if (o->listeners[i] == NULL) continue;
        jclass c = (*env)->GetObjectClass(env, o->listeners[i]);
        jmethodID changed = (*env)->GetMethodID(env, c, "onStateChanged", "(IILjava/util/Map;)V");
        (*env)->CallVoidMethod(env, o->listeners[i], changed, old, state, labels);
    }
}

#define FN(cls, name) JNICALL Java_com_comscore_##cls##_##name
#define STRING_LABEL(cls, name, key) \
    JNIEXPORT void FN(cls, name)(JNIEnv *env, jclass c, jlong id, jstring value) { putString(env, id, key, value); }

/* Setup, Logger */
JNIEXPORT void FN(util_setup_Setup, configureNative)(JNIEnv *env, jclass c, jobject helper) {}
JNIEXPORT void FN(util_log_Logger, setLogLevelNative)(JNIEnv *env, jclass c, jint level) { logLevel = level; }
JNIEXPORT jint FN(util_log_Logger, getLogLevelNative)(JNIEnv *env, jclass c) { return logLevel; }

/* Analytics, Configuration: the application's settings and its publishers */
JNIEXPORT void FN(Analytics, startNative)(JNIEnv *env, jclass c, jstring dataDir) {}

static void setSetting(JNIEnv *env, int i, jstring value) {
    free(settings[i]);
    settings[i] = copyString(env, value);
}

static jstring getSetting(JNIEnv *env, int i) {
    return (*env)->NewStringUTF(env, settings[i] != NULL ? settings[i] : "");
}

JNIEXPORT void FN(Configuration, setApplicationNameNative)(JNIEnv *env, jclass c, jstring s) { setSetting(env, 0, s); }
JNIEXPORT jstring FN(Configuration, getApplicationNameNative)(JNIEnv *env, jclass c) { return getSetting(env, 0); }
JNIEXPORT void FN(Configuration, setApplicationVersionNative)(JNIEnv *env, jclass c, jstring s) { setSetting(env, 1, s); }
JNIEXPORT jstring FN(Configuration, getApplicationVersionNative)(JNIEnv *env, jclass c) { return getSetting(env, 1); }
JNIEXPORT void FN(Configuration, setApplicationIdNative)(JNIEnv *env, jclass c, jstring s) { setSetting(env, 2, s); }
JNIEXPORT jstring FN(Configuration, getApplicationIdNative)(JNIEnv *env, jclass c) { return getSetting(env, 2); }
JNIEXPORT void FN(Configuration, setApplicationDataDirNative)(JNIEnv *env, jclass c, jstring s) { setSetting(env, 3, s); }
JNIEXPORT void FN(Configuration, setUsagePropertiesAutoUpdateModeNative)(JNIEnv *env, jclass c, jint mode) {}
JNIEXPORT void FN(Configuration, addPublisherConfigurationNative)(JNIEnv *env, jclass c, jlong id) {
    if (publisherCount < MAX_PUBLISHERS) publishers[publisherCount++] = id;
}

JNIEXPORT jlong FN(Configuration, getPublisherConfigurationNative)(JNIEnv *env, jclass c, jstring publisherId) {
    char *wanted = copyString(env, publisherId);
    jlong found = 0;
    for (int i = 0; wanted != NULL && i < publisherCount; i++) {
        if (label(publishers[i], "publisherId") != NULL && strcmp(label(publishers[i], "publisherId"), wanted) == 0) found = publishers[i];
    }
    free(wanted);
    return found;
}

JNIEXPORT jlongArray FN(Configuration, getPublisherConfigurationsNative)(JNIEnv *env, jclass c) {
    jlongArray ids = (*env)->NewLongArray(env, publisherCount);
    (*env)->SetLongArrayRegion(env, ids, 0, publisherCount, publishers);
    return ids;
}

/* A publisher's persistent labels are kept with its settings; a hidden event is sent nowhere. */
JNIEXPORT void FN(ClientConfiguration, setPersistentLabelNative)(JNIEnv *env, jclass c, jlong id, jstring name, jstring value) {
    char *key = copyString(env, name);
    putString(env, id, key, value);
    free(key);
}
/* A publisher's defaults: nothing is measured or sent */
JNIEXPORT jboolean FN(ClientConfiguration, getDefaultKeepAliveMeasurementNative)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean FN(ClientConfiguration, getDefaultSecureTransmissionNative)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean FN(ClientConfiguration, getDefaultHttpRedirectCachingEnabledNative)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT void FN(Analytics, notifyHiddenEventNative)(JNIEnv *env, jclass c, jobject labels) {}

JNIEXPORT jlong FN(PublisherConfiguration, newCppInstanceNative)(JNIEnv *env, jclass c, jobject builder, jobject listener) {
    jlong id = create();
    jfieldID clientId = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, builder), "clientId", "Ljava/lang/String;");
    putString(env, id, "publisherId", (jstring) (*env)->GetObjectField(env, builder, clientId));
    return id;
}

JNIEXPORT jstring FN(PublisherConfiguration, getPublisherIdNative)(JNIEnv *env, jclass c, jlong id) {
    const char *s = label(id, "publisherId");
    return (*env)->NewStringUTF(env, s != NULL ? s : "");
}

/* StreamingConfiguration and its builder */
JNIEXPORT jlong FN(streaming_StreamingConfiguration, newCppInstanceBuilderNative)(JNIEnv *env, jclass c) { return create(); }
JNIEXPORT jlong FN(streaming_StreamingConfiguration, buildNative)(JNIEnv *env, jclass c, jlong builder) { return build(builder); }

/* StreamingAnalytics: one streaming session */
JNIEXPORT jlong FN(streaming_StreamingAnalytics, newCppInstanceNative)(JNIEnv *env, jobject self, jlong config) { return create(); }
STRING_LABEL(streaming_StreamingAnalytics, setImplementationIdNative, "implementationId")
STRING_LABEL(streaming_StreamingAnalytics, setProjectIdNative, "projectId")
JNIEXPORT void FN(streaming_StreamingAnalytics, createPlaybackSessionNative)(JNIEnv *env, jobject self, jlong id) {
    setState(env, id, IDLE);
}
JNIEXPORT void FN(streaming_StreamingAnalytics, setMetadataNative)(JNIEnv *env, jobject self, jlong id, jlong metadata) {
    if (get(id) != NULL) get(id)->metadata = metadata;
}
JNIEXPORT void FN(streaming_StreamingAnalytics, notifyPlayNative)(JNIEnv *env, jobject self, jlong id) { setState(env, id, PLAYING); }
JNIEXPORT void FN(streaming_StreamingAnalytics, notifyPauseNative)(JNIEnv *env, jobject self, jlong id) { setState(env, id, PAUSED); }
JNIEXPORT void FN(streaming_StreamingAnalytics, notifyEndNative)(JNIEnv *env, jobject self, jlong id) { setState(env, id, IDLE); }
JNIEXPORT void FN(streaming_StreamingAnalytics, notifySeekStartNative)(JNIEnv *env, jobject self, jlong id) {
    Object *o = get(id);
    if (o != NULL) setState(env, id, o->state == PLAYING ? SEEKING_DURING_PLAYBACK : SEEKING_DURING_PAUSE);
}
JNIEXPORT void FN(streaming_StreamingAnalytics, addListenerNative)(JNIEnv *env, jobject self, jlong id, jobject listener) {
    Object *o = get(id);
    for (int i = 0; o != NULL && i < MAX_LISTENERS; i++) {
        if (o->listeners[i] == NULL) {
            o->listeners[i] = (*env)->NewGlobalRef(env, listener);
            return;
        }
    }
}
JNIEXPORT void FN(streaming_StreamingAnalytics, removeListenerNative)(JNIEnv *env, jobject self, jlong id, jobject listener) {
    Object *o = get(id);
    for (int i = 0; o != NULL && i < MAX_LISTENERS; i++) {
        if (o->listeners[i] != NULL && (*env)->IsSameObject(env, o->listeners[i], listener)) {
            (*env)->DeleteGlobalRef(env, o->listeners[i]);
            o->listeners[i] = NULL;
        }
    }
}

/* ContentMetadata and AdvertisementMetadata builders: each setting is kept as a label */
static void putLabels(JNIEnv *env, jlong id, jobject map) {
    jclass mapClass = (*env)->GetObjectClass(env, map);
    jobject entries = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mapClass, "entrySet", "()Ljava/util/Set;"));
    jobject it = (*env)->CallObjectMethod(env, entries, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, entries), "iterator", "()Ljava/util/Iterator;"));
    jclass itClass = (*env)->GetObjectClass(env, it);
    jmethodID hasNext = (*env)->GetMethodID(env, itClass, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, itClass, "next", "()Ljava/lang/Object;");
    jclass entryClass = (*env)->FindClass(env, "java/util/Map$Entry");
    jmethodID getKey = (*env)->GetMethodID(env, entryClass, "getKey", "()Ljava/lang/Object;");
    jmethodID getValue = (*env)->GetMethodID(env, entryClass, "getValue", "()Ljava/lang/Object;");
    while ((*env)->CallBooleanMethod(env, it, hasNext)) {
        jobject entry = (*env)->CallObjectMethod(env, it, next);
        char *key = copyString(env, (jstring) (*env)->CallObjectMethod(env, entry, getKey));
        putString(env, id, key, (jstring) (*env)->CallObjectMethod(env, entry, getValue));
        free(key);
    }
}

#define METADATA(cls) \
    JNIEXPORT jlong FN(streaming_##cls, newCppInstanceBuilderNative)(JNIEnv *env, jclass c) { return create(); } \
    JNIEXPORT jlong FN(streaming_##cls, buildNative)(JNIEnv *env, jclass c, jlong builder) { return build(builder); } \
    JNIEXPORT void FN(streaming_##cls, mediaTypeNative)(JNIEnv *env, jclass c, jlong id, jint type) { putLong(id, "mediaType", type); } \
    JNIEXPORT void FN(streaming_##cls, lengthNative)(JNIEnv *env, jclass c, jlong id, jlong length) { putLong(id, "length", length); } \
    JNIEXPORT void FN(streaming_##cls, customLabelsNative)(JNIEnv *env, jclass c, jlong id, jobject map) { putLabels(env, id, map); }

METADATA(ContentMetadata)
METADATA(AdvertisementMetadata)
STRING_LABEL(streaming_ContentMetadata, uniqueIdNative, "uniqueId")
STRING_LABEL(streaming_ContentMetadata, publisherNameNative, "publisherName")
STRING_LABEL(streaming_ContentMetadata, programTitleNative, "programTitle")
STRING_LABEL(streaming_ContentMetadata, episodeTitleNative, "episodeTitle")
STRING_LABEL(streaming_ContentMetadata, stationTitleNative, "stationTitle")
STRING_LABEL(streaming_ContentMetadata, dictionaryClassificationC3Native, "c3")
STRING_LABEL(streaming_ContentMetadata, dictionaryClassificationC4Native, "c4")
STRING_LABEL(streaming_ContentMetadata, dictionaryClassificationC6Native, "c6")
JNIEXPORT void FN(streaming_ContentMetadata, classifyAsCompleteEpisodeNative)(JNIEnv *env, jclass c, jlong id, jboolean b) {
    put(id, "completeEpisode", b ? "true" : "false");
}
JNIEXPORT void FN(streaming_AdvertisementMetadata, relatedContentMetadataNative)(JNIEnv *env, jclass c, jlong id, jlong content) {
    put(id, "relatedContent", label(content, "uniqueId"));
}

/* The finalizers of comScore's Java objects release their native objects; here those stay in the table. */
JNIEXPORT void FN(PublisherConfiguration, destroyCppInstanceNative)(JNIEnv *env, jclass c, jlong id, jobject listener) {}
JNIEXPORT void FN(streaming_StreamingAnalytics, destroyCppInstanceNative)(JNIEnv *env, jobject self, jlong id) {}
#define DESTROY(cls) \
    JNIEXPORT void FN(streaming_##cls, destroyCppInstanceNative)(JNIEnv *env, jobject self, jlong id) {} \
    JNIEXPORT void FN(streaming_##cls, destroyCppInstanceBuilderNative)(JNIEnv *env, jclass c, jlong id) {}
DESTROY(StreamingConfiguration)
DESTROY(ContentMetadata)
DESTROY(AdvertisementMetadata)
