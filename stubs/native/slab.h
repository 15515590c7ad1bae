/*
 * Stand-in for the native slab inference runtime, which cannot be had here: the declarations that
 * the stubs/native files share. Each file holds the JNI exports of one part (runtime and config,
 * frames, sessions, inputs, outputs) and follows the argument order of dev.slab's Java callers.
 */
#ifndef SLAB_STANDIN_H
#define SLAB_STANDIN_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_dev_slab_Native_##name
#define PTR(type, handle) ((type *) (intptr_t) (handle))

/* SlabException's codes. */
enum {
    ERR_INVALID_ARG = 1, ERR_IO = 2, ERR_MODEL_INVALID = 3, ERR_IMAGE_UNREADABLE = 4,
    ERR_IMAGE_UNSUPPORTED = 5, ERR_CONTEXT_OVERFLOW = 6, ERR_GPU_UNAVAILABLE = 8,
    ERR_UNSUPPORTED = 12, ERR_VERIFY = 13, ERR_LICENSE = 15
};

/* Slab's constants. */
enum { BACKEND_AUTO = 0, BACKEND_CPU = 1, BACKEND_GPU = 2, BACKEND_NPU = 3 };
enum { DTYPE_F16 = 1, DTYPE_F32 = 2, DTYPE_I64 = 3, DTYPE_U8 = 5 };
enum { PIXEL_RGB8 = 1, PIXEL_BGR8 = 2, PIXEL_RGBA8 = 3, PIXEL_BGRA8 = 4, PIXEL_GRAY8 = 5 };

typedef struct {
    int code;
    char message[256];
} slab_error;

/* A runtime licence that was refused: the reason and its message; status and getters read none. */
typedef struct {
    int reason;
    char message[64];
} slab_license;

typedef struct {
    char *models_dir, *cache_dir, *skel_dir;
    int backend, threads, verify;
    slab_license license;
} slab_config;

typedef struct {
    int width, height, format, stride;
    uint8_t *pixels;
    slab_error error;
} slab_frame;

#define MAX_TENSORS 16
#define MAX_RANK 8
#define MAX_BATCH 8

/* A tensor's description: from a model file, or of an output. */
typedef struct {
    char name[64];
    int dtype, rank;
    int64_t dims[MAX_RANK];
    int64_t count;
} slab_desc;

/* A model file in the stand-in's format (see README.md). */
typedef struct {
    slab_desc inputs[MAX_TENSORS], outputs[MAX_TENSORS];
    int input_count, output_count;
    int64_t input_elements, output_elements;
    float *weights, *bias;
    int64_t weight_count, bias_count;
    char **labels, **meta;
    int label_count, meta_count;
    int generative, protected_model;
} slab_model;

typedef struct {
    int index, dtype;
    char *name;
    int64_t count;
    uint8_t *data;
} slab_tensor_in;

typedef struct {
    char *role, *text;
    slab_frame *frame;
} slab_message;

typedef struct {
    slab_tensor_in tensors[MAX_TENSORS];
    int tensor_count;
    slab_frame *frame, *named[MAX_TENSORS], *batch[MAX_BATCH];
    char *names[MAX_TENSORS];
    int named_count, batch_count, quad_count, landmark_count, tiled, tile_size;
    float quad[8], landmarks[10];
    char *text, *prompt, *schema;
    slab_message *messages;
    char **stops;
    int message_count, stop_count, max_tokens, top_k, amount_decimals;
    float temperature, top_p, min_p, repeat_penalty;
    int64_t seed;
} slab_input;

/* One decoded record: a box or a text line, as outputBox returns it. */
typedef struct {
    float *values;
    int length, row;
} slab_record;

typedef struct {
    slab_desc desc[MAX_TENSORS];
    uint8_t *data[MAX_TENSORS];
    int tensor_count, backend;
    double latency_ms;
    char **labels;
    int label_count;
    int *top_ids;
    float *top_scores;
    int top_count;
    slab_record *records;
    int record_count;
    float text_score;
    char *text, *full_text;
    int finish, prompt_tokens, cached_tokens, generated_tokens;
} slab_output;

int dtype_size(int dtype);
float half_to_float(uint16_t bits);
uint16_t float_to_half(float value);
/* Element i of data in dtype, as a float. */
float element_float(const uint8_t *data, int dtype, int64_t i);
/* Stores value as element i of data in dtype (f16 bits, i64 rounded, u8 rounded and clamped). */
void element_store(uint8_t *data, int dtype, int64_t i, float value);
void output_clear(slab_output *output);
char *copy_string(const char *text);
slab_frame *frame_copy(const slab_frame *frame);
void frame_free(slab_frame *frame);

void set_error(slab_error *error, int code, const char *format, ...);
/* A malloc'd NUL-terminated copy of a byte array; NULL for a null array. */
char *copy_text(JNIEnv *env, jbyteArray bytes);
jbyteArray new_bytes(JNIEnv *env, const void *data, size_t length);
jbyteArray new_text(JNIEnv *env, const char *text);
/* Refuses a runtime licence, recording why from its text; returns 0. */
int refuse_license(JNIEnv *env, slab_license *license, jbyteArray text);

/* No licence is ever installed, so every licence getter of a config or a session reads none. */
#define LICENSE_NONE(owner) \
    jint FN(owner##LicenseStatus)(JNIEnv *env, jclass cls, jlong handle) { return 0; } \
    jlong FN(owner##LicenseExpiresAt)(JNIEnv *env, jclass cls, jlong handle) { return 0; } \
    jlong FN(owner##LicenseSecondsLeft)(JNIEnv *env, jclass cls, jlong handle) { return 0; } \
    jlong FN(owner##LicenseNotBefore)(JNIEnv *env, jclass cls, jlong handle) { return 0; } \
    jlong FN(owner##LicenseIssuedAt)(JNIEnv *env, jclass cls, jlong handle) { return 0; } \
    jint FN(owner##LicenseKind)(JNIEnv *env, jclass cls, jlong handle) { return 0; } \
    jlong FN(owner##LicenseFeatures)(JNIEnv *env, jclass cls, jlong handle) { return 0; } \
    jbyteArray FN(owner##LicenseId)(JNIEnv *env, jclass cls, jlong handle) { return new_text(env, ""); }

int pixel_size(int format);
/* Replaces a frame's pixels with a tight copy of width x height pixels of the given format. */
void frame_set(slab_frame *frame, int width, int height, int format, uint8_t *pixels);
/* The red, green and blue values of one pixel, whatever the frame's format. */
void pixel_rgb(const slab_frame *frame, int x, int y, float rgb[3]);

#endif
