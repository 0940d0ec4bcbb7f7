/* Stand-in for libnhook, the ad-scanning SDK's native method hook (com.lorvemex Runtime loads it),
 * with just Runtime's external functions. A JVM can't swizzle methods: install keeps the original
 * method and hands back an id, call-original invokes the kept original method on the receiver without
 * virtual dispatch, and a run calls WebView_Hooks where the hook would have. */
#include <jni.h>

#define MAX_HOOKS 16
#define FN(name) Java_com_lorvemex_android_sdk_Runtime_00024Companion_##name

typedef struct {
    int used, paused;
    jobject original;   /* java.lang.reflect.Method, global reference */
} Hook;

static Hook hooks[MAX_HOOKS];

static Hook *find(JNIEnv *env, jlong id) {
    if (id < 1 || id > MAX_HOOKS || !hooks[id - 1].used) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "HM: unknown hook id");
        return NULL;
    }
    return &hooks[id - 1];
}

static jobject success(JNIEnv *env, jobject value) {
    jclass cls = (*env)->FindClass(env, "com/lorvemex/android/sdk/Result$Success");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/Object;)V"), value);
}

static jobject failure(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "com/lorvemex/android/sdk/Result$Failure");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/Object;)V"),
                             (*env)->NewStringUTF(env, message));
}

JNIEXPORT jobject JNICALL FN(nativeInitialize)(JNIEnv *env, jobject self, jobject androidEnvironment,
        jboolean hookWebMessagePorts, jboolean scanWebMessages, jboolean hookAdManagerViews,
        jboolean shouldOverrideFirstClickListener, jintArray importedValues) {
    if (androidEnvironment == NULL || importedValues == NULL) return failure(env, "HM.initialize missing argument");
    jclass unit = (*env)->FindClass(env, "kotlin/Unit");
    return success(env, (*env)->GetStaticObjectField(env, unit,
            (*env)->GetStaticFieldID(env, unit, "INSTANCE", "Lkotlin/Unit;")));
}

JNIEXPORT jobject JNICALL FN(nativeInstallHook)(JNIEnv *env, jobject self, jobject oldMethod, jobject newMethod) {
    for (int i = 0; i < MAX_HOOKS; i++) {
        if (!hooks[i].used) {
            hooks[i].used = 1;
            hooks[i].paused = 0;
            hooks[i].original = (*env)->NewGlobalRef(env, oldMethod);
            jclass boxed = (*env)->FindClass(env, "java/lang/Long");
            return success(env, (*env)->CallStaticObjectMethod(env, boxed,
                    (*env)->GetStaticMethodID(env, boxed, "valueOf", "(J)Ljava/lang/Long;"), (jlong) (i + 1)));
        }
    }
    return failure(env, "HM.install no free hook slot");
}

JNIEXPORT jboolean JNICALL FN(nativeUninstallHook)(JNIEnv *env, jobject self, jlong id) {
    if (id < 1 || id > MAX_HOOKS || !hooks[id - 1].used) return JNI_FALSE;
    Hook *hook = &hooks[id - 1];
    (*env)->DeleteGlobalRef(env, hook->original);
    hook->used = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(pauseHook)(JNIEnv *env, jobject self, jlong id) {
    Hook *hook = find(env, id);
    if (hook) hook->paused = 1;
}

JNIEXPORT void JNICALL FN(unpauseHook)(JNIEnv *env, jobject self, jlong id) {
    Hook *hook = find(env, id);
    if (hook) hook->paused = 0;
}

/* 2: the original is called through nativeInvokeCallOriginalVoidMethod. */
JNIEXPORT jint JNICALL FN(getOriginalCallPolicy)(JNIEnv *env, jobject self) {
    return 2;
}

JNIEXPORT void JNICALL FN(nativeInvokeCallOriginalVoidMethod)(JNIEnv *env, jobject self, jlong id,
        jobject receiver, jobjectArray args) {
    Hook *hook = find(env, id);
    if (!hook) return;
    jclass methodClass = (*env)->GetObjectClass(env, hook->original);
    jclass declaring = (jclass) (*env)->CallObjectMethod(env, hook->original,
            (*env)->GetMethodID(env, methodClass, "getDeclaringClass", "()Ljava/lang/Class;"));
    jobjectArray types = (jobjectArray) (*env)->CallObjectMethod(env, hook->original,
            (*env)->GetMethodID(env, methodClass, "getParameterTypes", "()[Ljava/lang/Class;"));
    jsize count = (*env)->GetArrayLength(env, types);
    jclass illegal = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (count != (*env)->GetArrayLength(env, args) || count > 16) {
        (*env)->ThrowNew(env, illegal, "HM: argument count does not match the original method");
        return;
    }
    jmethodID isPrimitive = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "isPrimitive", "()Z");
    jvalue values[16];
    for (jsize i = 0; i < count; i++) {
        if ((*env)->CallBooleanMethod(env, (*env)->GetObjectArrayElement(env, types, i), isPrimitive)) {
            (*env)->ThrowNew(env, illegal, "HM: primitive parameters are not supported");
            return;
        }
        values[i].l = (*env)->GetObjectArrayElement(env, args, i);
    }
    (*env)->CallNonvirtualVoidMethodA(env, receiver, declaring, (*env)->FromReflectedMethod(env, hook->original), values);
}
