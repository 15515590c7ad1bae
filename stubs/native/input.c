/*
 * Stand-in for the native slab runtime: the input object. It keeps copies of everything that it is
 * given; a session's run reads them.
 */
#include "slab.h"

char *copy_string(const char *text) {
    return text == NULL ? NULL : strcpy(malloc(strlen(text) + 1), text);
}

static void input_clear(slab_input *input) {
    for (int i = 0; i < input->tensor_count; i++) {
        free(input->tensors[i].name);
        free(input->tensors[i].data);
    }
    for (int i = 0; i < input->named_count; i++) {
        free(input->names[i]);
        frame_free(input->named[i]);
    }
    for (int i = 0; i < input->batch_count; i++) frame_free(input->batch[i]);
    for (int i = 0; i < input->message_count; i++) {
        free(input->messages[i].role);
        free(input->messages[i].text);
        frame_free(input->messages[i].frame);
    }
    for (int i = 0; i < input->stop_count; i++) free(input->stops[i]);
    frame_free(input->frame);
    free(input->messages);
    free(input->stops);
    free(input->text);
    free(input->prompt);
    free(input->schema);
    memset(input, 0, sizeof(slab_input));
}

jlong FN(inputNew)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(slab_input));
}

void FN(inputFree)(JNIEnv *env, jclass cls, jlong handle) {
    input_clear(PTR(slab_input, handle));
    free(PTR(slab_input, handle));
}

void FN(inputClear)(JNIEnv *env, jclass cls, jlong handle) {
    input_clear(PTR(slab_input, handle));
}

void FN(inputSetFrame)(JNIEnv *env, jclass cls, jlong handle, jlong frame) {
    slab_input *input = PTR(slab_input, handle);
    frame_free(input->frame);
    input->frame = frame_copy(PTR(slab_frame, frame));
}

void FN(inputSetNamedFrame)(JNIEnv *env, jclass cls, jlong handle, jbyteArray name, jlong frame) {
    slab_input *input = PTR(slab_input, handle);
    char *key = copy_text(env, name);
    int i = 0;
    while (i < input->named_count && strcmp(input->names[i], key) != 0) i++;
    if (i == MAX_TENSORS) {
        free(key);
        return;
    }
    if (i == input->named_count) {
        input->named_count++;
    } else {
        free(input->names[i]);
        frame_free(input->named[i]);
    }
    input->names[i] = key;
    input->named[i] = frame_copy(PTR(slab_frame, frame));
}

jint FN(inputAddBatchFrame)(JNIEnv *env, jclass cls, jlong handle, jlong frame) {
    slab_input *input = PTR(slab_input, handle);
    if (input->batch_count == MAX_BATCH) return 0;
    input->batch[input->batch_count++] = frame_copy(PTR(slab_frame, frame));
    return 1;
}

/* The count of points comes first; 0 clears. */
jint FN(inputSetQuad)(JNIEnv *env, jclass cls, jlong handle, jint count, jfloat x0, jfloat y0, jfloat x1,
                      jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3) {
    slab_input *input = PTR(slab_input, handle);
    float points[8] = {x0, y0, x1, y1, x2, y2, x3, y3};
    memcpy(input->quad, points, sizeof points);
    input->quad_count = count;
    return 1;
}

jint FN(inputSetLandmarks)(JNIEnv *env, jclass cls, jlong handle, jint count, jfloat x0, jfloat y0, jfloat x1,
                           jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    slab_input *input = PTR(slab_input, handle);
    float points[10] = {x0, y0, x1, y1, x2, y2, x3, y3, x4, y4};
    memcpy(input->landmarks, points, sizeof points);
    input->landmark_count = count;
    return 1;
}

/* Follows SlabInput.send: index, name (null: by index), dtype, data, element count. */
jint FN(inputSetTensor)(JNIEnv *env, jclass cls, jlong handle, jint index, jbyteArray name, jint dtype,
                        jbyteArray data, jint count) {
    slab_input *input = PTR(slab_input, handle);
    int size = dtype_size(dtype);
    if (size == 0 || count <= 0 || (*env)->GetArrayLength(env, data) != (jlong) count * size) return 0;
    char *key = copy_text(env, name);
    int i = 0;
    while (i < input->tensor_count && (key == NULL ? input->tensors[i].name != NULL || input->tensors[i].index != index
                                       : input->tensors[i].name == NULL || strcmp(input->tensors[i].name, key) != 0)) {
        i++;
    }
    if (i == MAX_TENSORS) {
        free(key);
        return 0;
    }
    slab_tensor_in *tensor = &input->tensors[i];
    if (i == input->tensor_count) {
        input->tensor_count++;
    } else {
        free(tensor->name);
        free(tensor->data);
    }
    tensor->index = index;
    tensor->name = key;
    tensor->dtype = dtype;
    tensor->count = count;
    tensor->data = malloc((size_t) count * size);
    (*env)->GetByteArrayRegion(env, data, 0, count * size, (jbyte *) tensor->data);
    return 1;
}

static void replace(JNIEnv *env, char **field, jbyteArray value) {
    free(*field);
    *field = copy_text(env, value);
}

jint FN(inputSetText)(JNIEnv *env, jclass cls, jlong handle, jbyteArray text) {
    replace(env, &PTR(slab_input, handle)->text, text);
    return 1;
}

void FN(inputSetPrompt)(JNIEnv *env, jclass cls, jlong handle, jbyteArray prompt) {
    replace(env, &PTR(slab_input, handle)->prompt, prompt);
}

void FN(inputSetJsonSchema)(JNIEnv *env, jclass cls, jlong handle, jbyteArray schema) {
    replace(env, &PTR(slab_input, handle)->schema, schema);
}

void FN(inputAddMessage)(JNIEnv *env, jclass cls, jlong handle, jbyteArray role, jbyteArray text, jlong frame) {
    slab_input *input = PTR(slab_input, handle);
    input->messages = realloc(input->messages, (input->message_count + 1) * sizeof(slab_message));
    slab_message *message = &input->messages[input->message_count++];
    message->role = copy_text(env, role);
    message->text = copy_text(env, text);
    message->frame = frame == 0 ? NULL : frame_copy(PTR(slab_frame, frame));
}

void FN(inputAddStop)(JNIEnv *env, jclass cls, jlong handle, jbyteArray stop) {
    slab_input *input = PTR(slab_input, handle);
    input->stops = realloc(input->stops, (input->stop_count + 1) * sizeof(char *));
    input->stops[input->stop_count++] = copy_text(env, stop);
}

void FN(inputSetImageTiled)(JNIEnv *env, jclass cls, jlong handle, jint enabled, jint tile_size) {
    PTR(slab_input, handle)->tiled = enabled;
    PTR(slab_input, handle)->tile_size = tile_size;
}

/* Sampling settings are kept; the echo model does not use them. */
void FN(inputSetMaxTokens)(JNIEnv *env, jclass cls, jlong handle, jint value) { PTR(slab_input, handle)->max_tokens = value; }
void FN(inputSetTemperature)(JNIEnv *env, jclass cls, jlong handle, jfloat value) { PTR(slab_input, handle)->temperature = value; }
void FN(inputSetTopP)(JNIEnv *env, jclass cls, jlong handle, jfloat value) { PTR(slab_input, handle)->top_p = value; }
void FN(inputSetTopK)(JNIEnv *env, jclass cls, jlong handle, jint value) { PTR(slab_input, handle)->top_k = value; }
void FN(inputSetMinP)(JNIEnv *env, jclass cls, jlong handle, jfloat value) { PTR(slab_input, handle)->min_p = value; }
void FN(inputSetRepeatPenalty)(JNIEnv *env, jclass cls, jlong handle, jfloat value) { PTR(slab_input, handle)->repeat_penalty = value; }
void FN(inputSetSeed)(JNIEnv *env, jclass cls, jlong handle, jlong value) { PTR(slab_input, handle)->seed = value; }
void FN(inputSetAmountDecimals)(JNIEnv *env, jclass cls, jlong handle, jint value) { PTR(slab_input, handle)->amount_decimals = value; }
