/*
 * Stand-in for the native slab runtime: version, binding, backend probing and the config object.
 * Licences and unlock keys are always refused, so nothing protected ever runs.
 */
#include <stdarg.h>
#include <stdio.h>
#include "slab.h"

void set_error(slab_error *error, int code, const char *format, ...) {
    va_list args;
    va_start(args, format);
    error->code = code;
    vsnprintf(error->message, sizeof error->message, format, args);
    va_end(args);
}

char *copy_text(JNIEnv *env, jbyteArray bytes) {
    if (bytes == NULL) return NULL;
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *text = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) text);
    text[length] = 0;
    return text;
}

jbyteArray new_bytes(JNIEnv *env, const void *data, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    if (array != NULL && length > 0) (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, data);
    return array;
}

jbyteArray new_text(JNIEnv *env, const char *text) {
    return new_bytes(env, text, text == NULL ? 0 : strlen(text));
}

int refuse_license(JNIEnv *env, slab_license *license, jbyteArray text) {
    char *json = copy_text(env, text);
    size_t length = json == NULL ? 0 : strlen(json);
    if (length < 2 || json[0] != '{' || json[length - 1] != '}') {
        license->reason = 1;
        strcpy(license->message, "licence text is empty or not JSON");
    } else {
        license->reason = 2;
        strcpy(license->message, "licence is not signed by a known issuer");
    }
    free(json);
    return 0;
}

jbyteArray FN(version)(JNIEnv *env, jclass cls) {
    return new_text(env, "0.1.0-standin");
}

/* No app is ever bound: reason 1, no licence to bind with. */
jint FN(bindAndroid)(JNIEnv *env, jclass cls, jobject context) {
    return 1;
}

jint FN(probeBackend)(JNIEnv *env, jclass cls, jlong config, jint backend) {
    return backend == BACKEND_AUTO || backend == BACKEND_CPU;
}

jlong FN(configNew)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(slab_config));
}

void FN(configFree)(JNIEnv *env, jclass cls, jlong handle) {
    slab_config *config = PTR(slab_config, handle);
    free(config->models_dir);
    free(config->cache_dir);
    free(config->skel_dir);
    free(config);
}

static void set_path(JNIEnv *env, char **path, jbyteArray value) {
    free(*path);
    *path = copy_text(env, value);
}

void FN(configSetModelsDir)(JNIEnv *env, jclass cls, jlong config, jbyteArray path) {
    set_path(env, &PTR(slab_config, config)->models_dir, path);
}

void FN(configSetCacheDir)(JNIEnv *env, jclass cls, jlong config, jbyteArray path) {
    set_path(env, &PTR(slab_config, config)->cache_dir, path);
}

void FN(configSetSkelDir)(JNIEnv *env, jclass cls, jlong config, jbyteArray path) {
    set_path(env, &PTR(slab_config, config)->skel_dir, path);
}

void FN(configSetBackend)(JNIEnv *env, jclass cls, jlong config, jint backend) {
    PTR(slab_config, config)->backend = backend;
}

void FN(configSetThreads)(JNIEnv *env, jclass cls, jlong config, jint threads) {
    PTR(slab_config, config)->threads = threads;
}

void FN(configSetVerifyWeights)(JNIEnv *env, jclass cls, jlong config, jint verify) {
    PTR(slab_config, config)->verify = verify;
}

jint FN(configSetRuntimeLicense)(JNIEnv *env, jclass cls, jlong config, jbyteArray license) {
    return refuse_license(env, &PTR(slab_config, config)->license, license);
}

void FN(configClearRuntimeLicense)(JNIEnv *env, jclass cls, jlong config) {
    memset(&PTR(slab_config, config)->license, 0, sizeof(slab_license));
}

jint FN(configLicenseError)(JNIEnv *env, jclass cls, jlong config) {
    return PTR(slab_config, config)->license.reason;
}

jbyteArray FN(configLicenseErrorMessage)(JNIEnv *env, jclass cls, jlong config) {
    return new_text(env, PTR(slab_config, config)->license.message);
}

LICENSE_NONE(config)
jbyteArray FN(configLicenseIntegratorId)(JNIEnv *env, jclass cls, jlong config) { return new_text(env, ""); }
jbyteArray FN(configLicenseClientId)(JNIEnv *env, jclass cls, jlong config) { return new_text(env, ""); }

/* Unlock keys and model licence tokens are always refused; a protected model never opens. */
jint FN(configSetUnlockKey)(JNIEnv *env, jclass cls, jlong config, jbyteArray key, jlong version) { return 0; }
jint FN(configSetUnlockKeyHex)(JNIEnv *env, jclass cls, jlong config, jbyteArray key, jlong version) { return 0; }
jint FN(configSetLicenseToken)(JNIEnv *env, jclass cls, jlong config, jbyteArray token) { return 0; }
void FN(configClearUnlockKey)(JNIEnv *env, jclass cls, jlong config) {}
