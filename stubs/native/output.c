/*
 * Stand-in for the native slab runtime: the output object that a run fills, and its decoders
 * (top-k, boxes and masks, embeddings, text lines and maps), all computed on the stored tensors.
 */
#include <math.h>
#include "slab.h"

int dtype_size(int dtype) {
    switch (dtype) {
        case DTYPE_F16: return 2;
        case DTYPE_F32: return 4;
        case DTYPE_I64: return 8;
        case DTYPE_U8: return 1;
        default: return 0;
    }
}

float half_to_float(uint16_t bits) {
    int exponent = (bits >> 10) & 0x1F, fraction = bits & 0x3FF;
    float value = exponent == 0 ? ldexpf(fraction, -24)
            : exponent == 31 ? (fraction ? NAN : INFINITY) : ldexpf(fraction + 1024, exponent - 25);
    return bits & 0x8000 ? -value : value;
}

uint16_t float_to_half(float value) {
    uint16_t sign = signbit(value) ? 0x8000 : 0;
    float magnitude = fabsf(value);
    if (isnan(value)) return sign | 0x7E00;
    if (magnitude >= 65520) return sign | 0x7C00;
    if (magnitude < ldexpf(1, -14)) return sign | (uint16_t) lrintf(magnitude * ldexpf(1, 24));
    int exponent;
    float mantissa = frexpf(magnitude, &exponent);  /* magnitude = mantissa * 2^exponent, 0.5 <= mantissa < 1 */
    uint32_t fraction = (uint32_t) lrintf(mantissa * 2048) - 1024;  /* may round up to 1024: carries */
    return sign | (uint16_t) (((exponent + 14) << 10) + fraction);
}

float element_float(const uint8_t *data, int dtype, int64_t i) {
    switch (dtype) {
        case DTYPE_F16: { uint16_t v; memcpy(&v, data + 2 * i, 2); return half_to_float(v); }
        case DTYPE_F32: { float v; memcpy(&v, data + 4 * i, 4); return v; }
        case DTYPE_I64: { int64_t v; memcpy(&v, data + 8 * i, 8); return (float) v; }
        default: return data[i];
    }
}

void element_store(uint8_t *data, int dtype, int64_t i, float value) {
    switch (dtype) {
        case DTYPE_F16: { uint16_t v = float_to_half(value); memcpy(data + 2 * i, &v, 2); break; }
        case DTYPE_F32: memcpy(data + 4 * i, &value, 4); break;
        case DTYPE_I64: { int64_t v = llrintf(value); memcpy(data + 8 * i, &v, 8); break; }
        default: data[i] = value <= 0 ? 0 : value >= 255 ? 255 : (uint8_t) lrintf(value);
    }
}

static void clear_records(slab_output *output) {
    for (int i = 0; i < output->record_count; i++) free(output->records[i].values);
    free(output->records);
    output->records = NULL;
    output->record_count = 0;
}

void output_clear(slab_output *output) {
    for (int i = 0; i < output->tensor_count; i++) free(output->data[i]);
    for (int i = 0; i < output->label_count; i++) free(output->labels[i]);
    clear_records(output);
    free(output->labels);
    free(output->top_ids);
    free(output->top_scores);
    free(output->text);
    free(output->full_text);
    memset(output, 0, sizeof(slab_output));
}

jlong FN(outputNew)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(slab_output));
}

void FN(outputFree)(JNIEnv *env, jclass cls, jlong handle) {
    output_clear(PTR(slab_output, handle));
    free(PTR(slab_output, handle));
}

static const slab_desc *tensor(jlong handle, int index) {
    slab_output *output = PTR(slab_output, handle);
    return index < 0 || index >= output->tensor_count ? NULL : &output->desc[index];
}

static float value_at(jlong handle, int index, int64_t i) {
    return element_float(PTR(slab_output, handle)->data[index], tensor(handle, index)->dtype, i);
}

jdouble FN(outputLatencyMs)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_output, handle)->latency_ms; }
jint FN(outputBackendUsed)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_output, handle)->backend; }
jint FN(outputTensorCount)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_output, handle)->tensor_count; }

jint FN(outputDtype)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    return tensor(handle, index) == NULL ? 0 : tensor(handle, index)->dtype;
}

jint FN(outputRank)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    return tensor(handle, index) == NULL ? 0 : tensor(handle, index)->rank;
}

jlong FN(outputDim)(JNIEnv *env, jclass cls, jlong handle, jint index, jint axis) {
    const slab_desc *desc = tensor(handle, index);
    return desc == NULL || axis < 0 || axis >= desc->rank ? 0 : desc->dims[axis];
}

jbyteArray FN(outputData)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    const slab_desc *desc = tensor(handle, index);
    return desc == NULL ? NULL : new_bytes(env, PTR(slab_output, handle)->data[index],
                                           desc->count * dtype_size(desc->dtype));
}

static const char *label_of(const slab_output *output, int index) {
    return index >= 0 && index < output->label_count ? output->labels[index] : "";
}

jbyteArray FN(outputLabel)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    return new_text(env, label_of(PTR(slab_output, handle), index));
}

/* ---------- top-k ---------- */

static const float *sort_scores;
static int sort_largest;

static int by_score(const void *a, const void *b) {
    float x = sort_scores[*(const int *) a], y = sort_scores[*(const int *) b];
    int order = x < y ? -1 : x > y;
    return sort_largest ? -order : order;
}

jint FN(outputTopK)(JNIEnv *env, jclass cls, jlong handle, jint index, jint k, jint largest) {
    slab_output *output = PTR(slab_output, handle);
    const slab_desc *desc = tensor(handle, index);
    int count = desc == NULL ? 0 : (int) desc->count;
    float *scores = malloc((count + 1) * sizeof(float));
    int *ids = malloc((count + 1) * sizeof(int));
    for (int i = 0; i < count; i++) scores[i] = value_at(handle, index, i), ids[i] = i;
    sort_scores = scores;
    sort_largest = largest;
    qsort(ids, count, sizeof(int), by_score);
    free(output->top_ids);
    free(output->top_scores);
    output->top_count = k < count ? (k < 0 ? 0 : k) : count;
    output->top_ids = ids;
    output->top_scores = malloc((count + 1) * sizeof(float));
    for (int i = 0; i < output->top_count; i++) output->top_scores[i] = scores[ids[i]];
    free(scores);
    return output->top_count;
}

jint FN(outputTopClassId)(JNIEnv *env, jclass cls, jlong handle, jint rank) {
    slab_output *output = PTR(slab_output, handle);
    return rank >= 0 && rank < output->top_count ? output->top_ids[rank] : -1;
}

jfloat FN(outputTopScore)(JNIEnv *env, jclass cls, jlong handle, jint rank) {
    slab_output *output = PTR(slab_output, handle);
    return rank >= 0 && rank < output->top_count ? output->top_scores[rank] : NAN;
}

jbyteArray FN(outputTopLabel)(JNIEnv *env, jclass cls, jlong handle, jint rank) {
    slab_output *output = PTR(slab_output, handle);
    return new_text(env, rank >= 0 && rank < output->top_count ? label_of(output, output->top_ids[rank]) : "");
}

/* ---------- boxes ---------- */

static float overlap(const float *a, const float *b) {
    float width = fminf(a[2], b[2]) - fmaxf(a[0], b[0]), height = fminf(a[3], b[3]) - fmaxf(a[1], b[1]);
    float inter = width > 0 && height > 0 ? width * height : 0;
    float total = (a[2] - a[0]) * (a[3] - a[1]) + (b[2] - b[0]) * (b[3] - b[1]) - inter;
    return total > 0 ? inter / total : 0;
}

static void add_record(slab_output *output, float *values, int length, int row) {
    output->records = realloc(output->records, (output->record_count + 1) * sizeof(slab_record));
    output->records[output->record_count++] = (slab_record) {values, length, row};
}

/* Tensor 0 holds rows [x1 y1 x2 y2 score class landmarks...]. */
jint FN(outputDecodeBoxes)(JNIEnv *env, jclass cls, jlong handle, jfloat threshold, jfloat iou, jint max) {
    slab_output *output = PTR(slab_output, handle);
    const slab_desc *desc = tensor(handle, 0);
    if (desc == NULL || desc->rank < 2 || desc->dims[desc->rank - 1] < 6) return -1;
    int width = (int) desc->dims[desc->rank - 1], rows = (int) (desc->count / width);
    float *values = malloc(desc->count * sizeof(float));
    int *order = malloc(rows * sizeof(int)), candidates = 0;
    for (int64_t i = 0; i < desc->count; i++) values[i] = value_at(handle, 0, i);
    float *scores = malloc(rows * sizeof(float));
    for (int r = 0; r < rows; r++) {
        scores[r] = values[r * width + 4];
        if (scores[r] >= threshold) order[candidates++] = r;
    }
    sort_scores = scores;
    sort_largest = 1;
    qsort(order, candidates, sizeof(int), by_score);
    clear_records(output);
    for (int c = 0; c < candidates && output->record_count < max; c++) {
        const float *row = values + order[c] * width;
        int keep = 1;
        for (int k = 0; keep && k < output->record_count; k++) {
            const float *kept = output->records[k].values;
            keep = kept[5] != row[5] || overlap(kept, row) <= iou;
        }
        if (!keep) continue;
        int landmarks = (width - 6) / 2;
        float *record = malloc((7 + 2 * landmarks) * sizeof(float));
        memcpy(record, row, 6 * sizeof(float));
        record[6] = landmarks;
        memcpy(record + 7, row + 6, 2 * landmarks * sizeof(float));
        add_record(output, record, 7 + 2 * landmarks, order[c]);
    }
    free(values);
    free(order);
    free(scores);
    return output->record_count;
}

jbyteArray FN(outputBox)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    slab_output *output = PTR(slab_output, handle);
    if (index < 0 || index >= output->record_count) return new_bytes(env, NULL, 0);
    return new_bytes(env, output->records[index].values, output->records[index].length * sizeof(float));
}

jbyteArray FN(outputBoxLabel)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    slab_output *output = PTR(slab_output, handle);
    if (index < 0 || index >= output->record_count) return new_text(env, "");
    return new_text(env, label_of(output, (int) output->records[index].values[5]));
}

/* Tensor 1 holds [..., rows, H, W] masks, one for each row of tensor 0. */
jint FN(outputBoxMask)(JNIEnv *env, jclass cls, jlong handle, jint index, jlong frame_handle) {
    slab_output *output = PTR(slab_output, handle);
    slab_frame *frame = PTR(slab_frame, frame_handle);
    const slab_desc *boxes = tensor(handle, 0), *masks = tensor(handle, 1);
    if (index < 0 || index >= output->record_count || output->records[index].row < 0) {
        set_error(&frame->error, ERR_INVALID_ARG, "there is no box %d", index);
        return 0;
    }
    int rows = (int) (boxes->count / boxes->dims[boxes->rank - 1]);
    if (masks == NULL || masks->rank < 3 || masks->dims[masks->rank - 3] != rows) {
        set_error(&frame->error, ERR_UNSUPPORTED, "the output holds no masks");
        return 0;
    }
    int height = (int) masks->dims[masks->rank - 2], width = (int) masks->dims[masks->rank - 1];
    uint8_t *pixels = malloc((size_t) width * height);
    for (int i = 0; i < width * height; i++) {
        pixels[i] = value_at(handle, 1, (int64_t) output->records[index].row * width * height + i) > 0.5f ? 255 : 0;
    }
    frame_set(frame, width, height, PIXEL_GRAY8, pixels);
    return 1;
}

/* ---------- embeddings ---------- */

jint FN(outputNormalizeL2)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    const slab_desc *desc = tensor(handle, index);
    if (desc == NULL) return 0;
    double sum = 0;
    for (int64_t i = 0; i < desc->count; i++) sum += (double) value_at(handle, index, i) * value_at(handle, index, i);
    if (sum == 0) return 0;
    float scale = (float) (1 / sqrt(sum));
    for (int64_t i = 0; i < desc->count; i++) {
        element_store(PTR(slab_output, handle)->data[index], desc->dtype, i, value_at(handle, index, i) * scale);
    }
    return 1;
}

jfloat FN(outputCosine)(JNIEnv *env, jclass cls, jlong handle, jint a, jlong other, jint b) {
    const slab_desc *first = tensor(handle, a), *second = tensor(other, b);
    if (first == NULL || second == NULL || first->count != second->count) return NAN;
    double dot = 0, x = 0, y = 0;
    for (int64_t i = 0; i < first->count; i++) {
        float u = value_at(handle, a, i), v = value_at(other, b, i);
        dot += (double) u * v, x += (double) u * u, y += (double) v * v;
    }
    return (float) (dot / sqrt(x * y));
}

/* ---------- text lines ---------- */

static int by_position(const void *a, const void *b) {
    const float *x = ((const slab_record *) a)->values, *y = ((const slab_record *) b)->values;
    return x[1] != y[1] ? (x[1] < y[1] ? -1 : 1) : x[0] < y[0] ? -1 : x[0] > y[0];
}

/* Tensor 0's last two dimensions are a text probability map. */
jint FN(outputDecodeTextLines)(JNIEnv *env, jclass cls, jlong handle, jfloat bin, jfloat box, jfloat unclip,
                               jint max) {
    slab_output *output = PTR(slab_output, handle);
    const slab_desc *desc = tensor(handle, 0);
    if (desc == NULL || desc->rank < 2) return -1;
    int height = (int) desc->dims[desc->rank - 2], width = (int) desc->dims[desc->rank - 1], size = width * height;
    int *region = calloc(size, sizeof(int)), *stack = malloc(size * sizeof(int)), regions = 0;
    clear_records(output);
    for (int start = 0; start < size; start++) {
        if (region[start] || value_at(handle, 0, start) <= bin) continue;
        int top = 0, left = width, right = 0, upper = height, lower = 0, count = 0;
        double sum = 0;
        region[start] = ++regions;
        stack[top++] = start;
        while (top > 0) {
            int p = stack[--top], x = p % width, y = p / width;
            sum += value_at(handle, 0, p), count++;
            left = x < left ? x : left, right = x + 1 > right ? x + 1 : right;
            upper = y < upper ? y : upper, lower = y + 1 > lower ? y + 1 : lower;
            int next[4] = {x > 0 ? p - 1 : -1, x + 1 < width ? p + 1 : -1, y > 0 ? p - width : -1,
                           y + 1 < height ? p + width : -1};
            for (int n = 0; n < 4; n++) {
                if (next[n] >= 0 && !region[next[n]] && value_at(handle, 0, next[n]) > bin) {
                    region[next[n]] = regions;
                    stack[top++] = next[n];
                }
            }
        }
        float score = (float) (sum / count);
        if (score < box) continue;
        float w = right - left, h = lower - upper, grow = w * h * unclip / (2 * (w + h));
        float l = left - grow, t = upper - grow, r = right + grow, b = lower + grow;
        float values[15] = {l, t, r, b, score, 0, 4, l, t, r, t, r, b, l, b};
        add_record(output, memcpy(malloc(sizeof values), values, sizeof values), 15, -1);
    }
    free(region);
    free(stack);
    qsort(output->records, output->record_count, sizeof(slab_record), by_position);
    while (output->record_count > (max < 0 ? 0 : max)) free(output->records[--output->record_count].values);
    output->text_score = 0;
    for (int i = 0; i < output->record_count; i++) output->text_score += output->records[i].values[4] / output->record_count;
    return output->record_count;
}

jfloat FN(outputTextScore)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_output, handle)->text_score; }

/* ---------- maps ---------- */

/* The [H, W] plane of a tensor of at least the given rank; 0 with the error on the frame otherwise. */
static int plane(jlong handle, int index, int rank, slab_frame *frame, int *width, int *height) {
    const slab_desc *desc = tensor(handle, index);
    if (desc == NULL || desc->rank < rank) {
        set_error(&frame->error, ERR_INVALID_ARG, "output tensor %d is missing or has fewer than %d dimensions", index,
                  rank);
        return 0;
    }
    *height = (int) desc->dims[desc->rank - 2];
    *width = (int) desc->dims[desc->rank - 1];
    return 1;
}

/* Fills a GRAY8 frame with 255 * (v - low) / (high - low), clamped. */
static int scaled_map(jlong handle, int index, jlong frame_handle, int depth, float high, float low) {
    slab_frame *frame = PTR(slab_frame, frame_handle);
    int width, height;
    if (!plane(handle, index, 2, frame, &width, &height)) return 0;
    int size = width * height;
    for (int i = 0; depth && i < size; i++) {
        float v = value_at(handle, index, i);
        if (i == 0 || v > high) high = v;
        if (i == 0 || v < low) low = v;
    }
    uint8_t *pixels = malloc(size + 1);
    for (int i = 0; i < size; i++) {
        float v = high > low ? 255 * (value_at(handle, index, i) - low) / (high - low) : 0;
        pixels[i] = v <= 0 ? 0 : v >= 255 ? 255 : (uint8_t) lrintf(v);
    }
    frame_set(frame, width, height, PIXEL_GRAY8, pixels);
    return 1;
}

jint FN(outputToFrame)(JNIEnv *env, jclass cls, jlong handle, jint index, jfloat high, jfloat low, jlong frame) {
    return scaled_map(handle, index, frame, 0, high, low);
}

jint FN(outputMatte)(JNIEnv *env, jclass cls, jlong handle, jint index, jlong frame) {
    return scaled_map(handle, index, frame, 0, 1, 0);
}

jint FN(outputDepthMap)(JNIEnv *env, jclass cls, jlong handle, jint index, jlong frame) {
    return scaled_map(handle, index, frame, 1, 0, 0);
}

/* [..., C, H, W] to the arg-max class of each pixel. */
jint FN(outputClassMap)(JNIEnv *env, jclass cls, jlong handle, jint index, jlong frame_handle) {
    slab_frame *frame = PTR(slab_frame, frame_handle);
    int width, height;
    if (!plane(handle, index, 3, frame, &width, &height)) return 0;
    const slab_desc *desc = tensor(handle, index);
    int classes = (int) desc->dims[desc->rank - 3], size = width * height;
    uint8_t *pixels = calloc(size + 1, 1);
    for (int i = 0; i < size; i++) {
        for (int c = 1; c < classes; c++) {
            if (value_at(handle, index, (int64_t) c * size + i) > value_at(handle, index, (int64_t) pixels[i] * size + i)) {
                pixels[i] = c;
            }
        }
    }
    frame_set(frame, width, height, PIXEL_GRAY8, pixels);
    return 1;
}

jfloat FN(outputDepthAt)(JNIEnv *env, jclass cls, jlong handle, jint index, jfloat fx, jfloat fy) {
    const slab_desc *desc = tensor(handle, index);
    if (desc == NULL || desc->rank < 2 || !(fx >= 0 && fx <= 1 && fy >= 0 && fy <= 1)) return NAN;
    int height = (int) desc->dims[desc->rank - 2], width = (int) desc->dims[desc->rank - 1];
    return value_at(handle, index, lrintf(fy * (height - 1)) * width + lrintf(fx * (width - 1)));
}

/* ---------- generated text ---------- */

jbyteArray FN(outputText)(JNIEnv *env, jclass cls, jlong handle) { return new_text(env, PTR(slab_output, handle)->text); }

jbyteArray FN(outputFullText)(JNIEnv *env, jclass cls, jlong handle) {
    return new_text(env, PTR(slab_output, handle)->full_text);
}

jint FN(outputFinishReason)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_output, handle)->finish; }
jint FN(outputPromptTokens)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_output, handle)->prompt_tokens; }
jint FN(outputCachedPromptTokens)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_output, handle)->cached_tokens; }
jint FN(outputGeneratedTokens)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_output, handle)->generated_tokens; }
