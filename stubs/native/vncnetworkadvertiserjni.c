/*
 * Stand-in for libvncnetworkadvertiserjni.so, the JNI library that NativeLibraryLoader loads after
 * libvncnetworkadvertisersdk.so: it implements the native methods of
 * com.lantarex.networkadvertiser.AdvertiserSdk and NetworkAdvertiserImpl on the SDK's C
 * interface (vncnetworkadvertisersdk.h) and calls ListenerBridge.onStopped when a started
 * advertiser stops. Methods that nothing calls (AdvertiserSdk.h, NetworkAdvertiserImpl.c) are
 * not registered.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "vncnetworkadvertisersdk.h"

/* What NetworkAdvertiserImpl.nativeHandle points at. */
typedef struct {
    VnaAdvertiser *adv;
    JavaVM *vm;
    jobject bridge;
} Handle;

static jfieldID handleField;
static jmethodID onStoppedMethod;

static Handle *getHandle(JNIEnv *env, jobject self)
{
    return (Handle *)(intptr_t)(*env)->GetLongField(env, self, handleField);
}

static VnaAdvertiser *getAdvertiser(JNIEnv *env, jobject self)
{
    return getHandle(env, self)->adv;
}

/* Up to 7 Java strings held as C strings for one call. */
typedef struct {
    JNIEnv *env;
    int count;
    jstring java[7];
    const char *c[7];
} Strings;

static void getStrings(Strings *s, JNIEnv *env, int count, const jstring *java)
{
    s->env = env;
    s->count = count;
    for (int i = 0; i < count; i++) {
        s->java[i] = java[i];
        s->c[i] = java[i] ? (*env)->GetStringUTFChars(env, java[i], NULL) : NULL;
    }
}

static void releaseStrings(Strings *s)
{
    for (int i = 0; i < s->count; i++)
        if (s->c[i])
            (*s->env)->ReleaseStringUTFChars(s->env, s->java[i], s->c[i]);
}

static void onStopped(void *context, int error)
{
    Handle *h = context;
    JNIEnv *env;
    if ((*h->vm)->GetEnv(h->vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return;
    (*env)->CallVoidMethod(env, h->bridge, onStoppedMethod, (jint)error);
}

/* AdvertiserSdk */

static jint sdkInitialize(JNIEnv *env, jclass cls)
{
    return vnaInitialize();
}

static jint sdkVersion(int part)
{
    int v[4];
    vnaGetVersion(&v[0], &v[1], &v[2], &v[3]);
    return v[part];
}

static jint sdkMajor(JNIEnv *env, jclass cls) { return sdkVersion(0); }
static jint sdkMinor(JNIEnv *env, jclass cls) { return sdkVersion(1); }
static jint sdkRevision(JNIEnv *env, jclass cls) { return sdkVersion(2); }
static jint sdkBuild(JNIEnv *env, jclass cls) { return sdkVersion(3); }

static jstring sdkErrorString(JNIEnv *env, jclass cls, jint error)
{
    return (*env)->NewStringUTF(env, vnaGetErrorString(error));
}

/* NetworkAdvertiserImpl */

static jlong create(JNIEnv *env, jobject self, jobject bridge)
{
    Handle *h = calloc(1, sizeof *h);
    if (h == NULL)
        return 0;
    (*env)->GetJavaVM(env, &h->vm);
    h->bridge = (*env)->NewGlobalRef(env, bridge);
    h->adv = vnaCreate(onStopped, h);
    if (h->adv == NULL) {
        (*env)->DeleteGlobalRef(env, h->bridge);
        free(h);
        return 0;
    }
    return (jlong)(intptr_t)h;
}

static void destroy(JNIEnv *env, jobject self)
{
    Handle *h = getHandle(env, self);
    vnaDestroy(h->adv);
    (*env)->DeleteGlobalRef(env, h->bridge);
    free(h);
}

static jint addLicense(JNIEnv *env, jobject self, jstring text, jbyteArray uid)
{
    Strings s;
    unsigned char u[16];
    getStrings(&s, env, 1, &text);
    jint result = vnaAddLicense(getAdvertiser(env, self), s.c[0], u);
    releaseStrings(&s);
    if (result == VNA_ERROR_NONE)
        (*env)->SetByteArrayRegion(env, uid, 0, 16, (const jbyte *)u);
    return result;
}

static jint getProperty(JNIEnv *env, jobject self, jint property)
{
    return vnaGetProperty(getAdvertiser(env, self), property);
}

static jint setParameter(JNIEnv *env, jobject self, jstring name, jstring value)
{
    Strings s;
    jstring java[2] = { name, value };
    getStrings(&s, env, 2, java);
    jint result = vnaSetParameter(getAdvertiser(env, self), s.c[0], s.c[1]);
    releaseStrings(&s);
    return result;
}

static jstring getParameter(JNIEnv *env, jobject self, jstring name)
{
    Strings s;
    getStrings(&s, env, 1, &name);
    const char *value = vnaGetParameter(getAdvertiser(env, self), s.c[0]);
    jstring result = value ? (*env)->NewStringUTF(env, value) : NULL;
    releaseStrings(&s);
    return result;
}

static jint registerInterface(JNIEnv *env, jobject self, jstring name, jint mtu)
{
    Strings s;
    getStrings(&s, env, 1, &name);
    jint result = vnaRegisterInterface(getAdvertiser(env, self), s.c[0], mtu);
    releaseStrings(&s);
    return result;
}

static void unregisterInterface(JNIEnv *env, jobject self, jstring name)
{
    Strings s;
    getStrings(&s, env, 1, &name);
    vnaUnregisterInterface(getAdvertiser(env, self), s.c[0]);
    releaseStrings(&s);
}

static jlong iconCreate(JNIEnv *env, jobject self, jstring mimeType, jint width, jint height,
                        jint depth, jbyteArray data)
{
    Strings s;
    getStrings(&s, env, 1, &mimeType);
    jsize size = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    VnaIcon *icon = vnaIconCreate(getAdvertiser(env, self), s.c[0], width, height, depth,
                                  bytes, (size_t)size);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    releaseStrings(&s);
    return (jlong)(intptr_t)icon;
}

static jint iconRelease(JNIEnv *env, jobject self, jlong icon)
{
    return vnaIconRelease(getAdvertiser(env, self), (VnaIcon *)(intptr_t)icon);
}

static jint setDeviceIdentity(JNIEnv *env, jobject self, jstring deviceId, jstring imei,
                              jstring wifiMacAddr, jstring platformName, jstring platformVersion)
{
    Strings s;
    jstring java[5] = { deviceId, imei, wifiMacAddr, platformName, platformVersion };
    getStrings(&s, env, 5, java);
    jint result = vnaSetDeviceIdentity(getAdvertiser(env, self), s.c[0], s.c[1], s.c[2],
                                       s.c[3], s.c[4]);
    releaseStrings(&s);
    return result;
}

static jint setDeviceDetails(JNIEnv *env, jobject self, jstring friendlyName,
                             jstring manufacturerName, jstring manufacturerURL,
                             jstring modelDescription, jstring modelName, jstring uuid,
                             jstring modelNumber)
{
    Strings s;
    jstring java[7] = { friendlyName, manufacturerName, manufacturerURL, modelDescription,
                        modelName, uuid, modelNumber };
    getStrings(&s, env, 7, java);
    jint result = vnaSetDeviceDetails(getAdvertiser(env, self), s.c[0], s.c[1], s.c[2],
                                      s.c[3], s.c[4], s.c[5], s.c[6]);
    releaseStrings(&s);
    return result;
}

static jint setServerDetails(JNIEnv *env, jobject self, jstring name, jstring version,
                             jstring manufacturer, jlongArray icons)
{
    Strings s;
    jstring java[3] = { name, version, manufacturer };
    jsize count = icons ? (*env)->GetArrayLength(env, icons) : 0;
    VnaIcon **list = calloc(count ? count : 1, sizeof *list);
    if (list == NULL)
        return VNA_ERROR_FAILED;
    jlong *handles = count ? (*env)->GetLongArrayElements(env, icons, NULL) : NULL;
    for (jsize i = 0; i < count; i++)
        list[i] = (VnaIcon *)(intptr_t)handles[i];
    if (handles)
        (*env)->ReleaseLongArrayElements(env, icons, handles, JNI_ABORT);
    getStrings(&s, env, 3, java);
    jint result = vnaSetServerDetails(getAdvertiser(env, self), s.c[0], s.c[1], s.c[2], list,
                                      (size_t)count);
    releaseStrings(&s);
    free(list);
    return result;
}

static jint start(JNIEnv *env, jobject self)
{
    return vnaStart(getAdvertiser(env, self));
}

static void stop(JNIEnv *env, jobject self)
{
    vnaStop(getAdvertiser(env, self));
}

static jint commandStringResult(JNIEnv *env, jobject self, jstring cmd, jstring cmdResult)
{
    Strings s;
    jstring java[2] = { cmd, cmdResult };
    getStrings(&s, env, 2, java);
    jint result = vnaCommandStringResult(getAdvertiser(env, self), s.c[0], s.c[1]);
    releaseStrings(&s);
    return result;
}

#define STR "Ljava/lang/String;"

static const JNINativeMethod sdkMethods[] = {
    { "g", "()I", (void *)sdkInitialize },
    { "i", "()I", (void *)sdkMajor },
    { "j", "()I", (void *)sdkMinor },
    { "k", "()I", (void *)sdkRevision },
    { "l", "()I", (void *)sdkBuild },
    { "b", "(I)" STR, (void *)sdkErrorString },
};

static const JNINativeMethod advertiserMethods[] = {
    { "a", "(Lcom/lantarex/networkadvertiser/ListenerBridge;)J", (void *)create },
    { "e", "()V", (void *)destroy },
    { "a", "(" STR "[B)I", (void *)addLicense },
    { "b", "(I)I", (void *)getProperty },
    { "a", "(" STR STR ")I", (void *)setParameter },
    { "a", "(" STR ")" STR, (void *)getParameter },
    { "a", "(" STR "I)I", (void *)registerInterface },
    { "b", "(" STR ")V", (void *)unregisterInterface },
    { "a", "(" STR "III[B)J", (void *)iconCreate },
    { "a", "(J)I", (void *)iconRelease },
    { "a", "(" STR STR STR STR STR ")I", (void *)setDeviceIdentity },
    { "a", "(" STR STR STR STR STR STR STR ")I", (void *)setDeviceDetails },
    { "a", "(" STR STR STR "[J)I", (void *)setServerDetails },
    { "f", "()I", (void *)start },
    { "g", "()V", (void *)stop },
    { "b", "(" STR STR ")I", (void *)commandStringResult },
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass sdk = (*env)->FindClass(env, "com/lantarex/networkadvertiser/AdvertiserSdk");
    jclass impl = (*env)->FindClass(env, "com/lantarex/networkadvertiser/NetworkAdvertiserImpl");
    jclass bridge = (*env)->FindClass(env, "com/lantarex/networkadvertiser/ListenerBridge");
    if (sdk == NULL || impl == NULL || bridge == NULL)
        return JNI_ERR;
    handleField = (*env)->GetFieldID(env, impl, "nativeHandle", "J");
    onStoppedMethod = (*env)->GetMethodID(env, bridge, "onStopped", "(I)V");
    if (handleField == NULL || onStoppedMethod == NULL ||
        (*env)->RegisterNatives(env, sdk, sdkMethods,
                                sizeof sdkMethods / sizeof sdkMethods[0]) != 0 ||
        (*env)->RegisterNatives(env, impl, advertiserMethods,
                                sizeof advertiserMethods / sizeof advertiserMethods[0]) != 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}
