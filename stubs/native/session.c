/*
 * Stand-in for the native slab runtime: model files, sessions and runs. A model computes
 * y = W x + b over the values of all its inputs; a generative model echoes the user's words.
 */
#include <math.h>
#include <stdio.h>
#include <time.h>
#include "slab.h"

#define FRAME_TOKEN "\001frame"

typedef struct {
    char *models_dir, *path;
    int backend, verify, warmup, batch_size, context_length, fp16, resize, pad, bgr;
    float scale, mean[3], std[3];
    slab_model *model;
    int loaded;
    slab_error error;
    slab_license license;
    /* Generation: the reply's words, how many were given, and the prompt of the last request. */
    char **words, **stops, **previous;
    int started, cancelled, position, word_count, stop_count, max_tokens, previous_count;
} slab_session;

static void free_words(char **words, int count) {
    for (int i = 0; i < count; i++) free(words[i]);
    free(words);
}

static void model_free(slab_model *model) {
    if (model == NULL) return;
    free(model->weights);
    free(model->bias);
    free_words(model->labels, model->label_count);
    free_words(model->meta, 2 * model->meta_count);
    free(model);
}

static int parse_dtype(const char *word) {
    const char *names[] = {"f16", "f32", "i64", "", "u8"};
    for (int i = 0; i < 5; i++) {
        if (word != NULL && *names[i] && strcmp(word, names[i]) == 0) return i + 1;
    }
    return 0;
}

/* NAME DTYPE D0 D1 ... */
static int parse_desc(char *rest, slab_desc *desc) {
    char *save, *name = strtok_r(rest, " \t", &save);
    desc->dtype = parse_dtype(strtok_r(NULL, " \t", &save));
    if (name == NULL || desc->dtype == 0 || strlen(name) >= sizeof desc->name) return 0;
    strcpy(desc->name, name);
    desc->rank = 0;
    desc->count = 1;
    for (char *word; (word = strtok_r(NULL, " \t", &save)) != NULL;) {
        char *end;
        long long dim = strtoll(word, &end, 10);
        if (*end || dim <= 0 || desc->rank == MAX_RANK) return 0;
        desc->dims[desc->rank++] = dim;
        desc->count *= dim;
    }
    return desc->rank > 0;
}

static int parse_floats(char *rest, float **values, int64_t *count) {
    char *save;
    for (char *word = strtok_r(rest, " \t", &save); word != NULL; word = strtok_r(NULL, " \t", &save)) {
        char *end;
        float value = strtof(word, &end);
        if (*end) return 0;
        *values = realloc(*values, (*count + 1) * sizeof(float));
        (*values)[(*count)++] = value;
    }
    return 1;
}

static char **push(char **list, int count, const char *text) {
    list = realloc(list, (count + 1) * sizeof(char *));
    list[count] = copy_string(text);
    return list;
}

/* Reads a model file; NULL with the error set when it cannot be read or is not valid. */
static slab_model *model_read(const char *path, slab_error *error) {
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        set_error(error, ERR_IO, "cannot read %s", path);
        return NULL;
    }
    slab_model *model = calloc(1, sizeof(slab_model));
    char *line = NULL, *problem = NULL;
    size_t capacity = 0;
    int number = 0, weights_line = 0, bias_line = 0;
    while (problem == NULL && getline(&line, &capacity, file) >= 0) {
        line[strcspn(line, "\r\n")] = 0;
        if (++number == 1) {
            if (strcmp(line, "slab 1") != 0) problem = "the first line is not 'slab 1'";
            continue;
        }
        char *word = line + strspn(line, " \t");
        if (*word == 0 || *word == '#') continue;
        char *rest = word + strcspn(word, " \t");
        if (*rest) *rest++ = 0;
        rest += strspn(rest, " \t");
        if (strcmp(word, "input") == 0 || strcmp(word, "output") == 0) {
            int out = word[0] == 'o', *count = out ? &model->output_count : &model->input_count;
            slab_desc *desc = out ? &model->outputs[*count] : &model->inputs[*count];
            if (*count == MAX_TENSORS || !parse_desc(rest, desc)) problem = "bad tensor";
            else ++*count;
        } else if (strcmp(word, "weights") == 0) {
            weights_line = number;
            if (!parse_floats(rest, &model->weights, &model->weight_count)) problem = "bad number";
        } else if (strcmp(word, "bias") == 0) {
            bias_line = number;
            if (!parse_floats(rest, &model->bias, &model->bias_count)) problem = "bad number";
        } else if (strcmp(word, "label") == 0) {
            model->labels = push(model->labels, model->label_count++, rest);
        } else if (strcmp(word, "meta") == 0) {
            char *value = rest + strcspn(rest, " \t");
            if (*value) *value++ = 0;
            model->meta = push(model->meta, 2 * model->meta_count, rest);
            model->meta = push(model->meta, 2 * model->meta_count + 1, value + strspn(value, " \t"));
            model->meta_count++;
        } else if (strcmp(word, "generative") == 0) {
            model->generative = 1;
        } else if (strcmp(word, "protected") == 0) {
            model->protected_model = 1;
        } else {
            problem = "unknown directive";
        }
    }
    free(line);
    fclose(file);
    if (number == 0) problem = "the file is empty";
    for (int i = 0; i < model->input_count; i++) model->input_elements += model->inputs[i].count;
    for (int i = 0; i < model->output_count; i++) model->output_elements += model->outputs[i].count;
    if (problem == NULL && model->weights != NULL
            && model->weight_count != model->input_elements * model->output_elements) {
        problem = "the weights do not fit the inputs and outputs";
        number = weights_line;
    } else if (problem == NULL && model->bias != NULL && model->bias_count != model->output_elements) {
        problem = "the bias does not fit the outputs";
        number = bias_line;
    } else if (problem == NULL && model->weights == NULL && model->input_elements != model->output_elements) {
        problem = "without weights the inputs and outputs must have as many elements";
    }
    if (problem != NULL) {
        set_error(error, ERR_MODEL_INVALID, "%s line %d: %s", path, number, problem);
        model_free(model);
        return NULL;
    }
    return model;
}

jlong FN(sessionNew)(JNIEnv *env, jclass cls, jlong config_handle) {
    slab_config *config = PTR(slab_config, config_handle);
    slab_session *session = calloc(1, sizeof(slab_session));
    if (session == NULL) return 0;
    session->models_dir = copy_string(config->models_dir);
    session->backend = config->backend;
    session->verify = config->verify;
    session->scale = 1;
    session->std[0] = session->std[1] = session->std[2] = 1;
    return (jlong) (intptr_t) session;
}

void FN(sessionFree)(JNIEnv *env, jclass cls, jlong handle) {
    slab_session *session = PTR(slab_session, handle);
    model_free(session->model);
    free_words(session->words, session->word_count);
    free_words(session->stops, session->stop_count);
    free_words(session->previous, session->previous_count);
    free(session->models_dir);
    free(session->path);
    free(session);
}

#define SETTER(name, field) \
    void FN(name)(JNIEnv *env, jclass cls, jlong handle, jint value) { PTR(slab_session, handle)->field = value; }
SETTER(sessionSetBackend, backend)
SETTER(sessionSetWarmup, warmup)
SETTER(sessionSetBatchSize, batch_size)
SETTER(sessionSetContextLength, context_length)
SETTER(sessionSetActivationFp16, fp16)
SETTER(sessionSetResizeMode, resize)
SETTER(sessionSetLetterboxPad, pad)
SETTER(sessionSetColorBgr, bgr)

/* Follows SlabSession.setNormalization: the scale first. */
void FN(sessionSetNormalization)(JNIEnv *env, jclass cls, jlong handle, jfloat scale, jfloat mean0, jfloat mean1,
                                 jfloat mean2, jfloat std0, jfloat std1, jfloat std2) {
    slab_session *session = PTR(slab_session, handle);
    float mean[3] = {mean0, mean1, mean2}, std[3] = {std0, std1, std2};
    session->scale = scale;
    memcpy(session->mean, mean, sizeof mean);
    memcpy(session->std, std, sizeof std);
}

static slab_model *read_path(slab_session *session, JNIEnv *env, jbyteArray path_bytes, char **resolved) {
    char *path = copy_text(env, path_bytes);
    if (path[0] != '/' && session->models_dir != NULL && *session->models_dir) {
        char *joined = malloc(strlen(session->models_dir) + strlen(path) + 2);
        sprintf(joined, "%s/%s", session->models_dir, path);
        free(path);
        path = joined;
    }
    slab_model *model = model_read(path, &session->error);
    *resolved = path;
    return model;
}

static int check_backend(slab_session *session, int backend) {
    if (backend == BACKEND_AUTO || backend == BACKEND_CPU) return 1;
    if (backend == BACKEND_GPU) set_error(&session->error, ERR_GPU_UNAVAILABLE, "no GPU is available here");
    else if (backend == BACKEND_NPU) set_error(&session->error, ERR_UNSUPPORTED, "no NPU is available here");
    else set_error(&session->error, ERR_UNSUPPORTED, "backend %d is unknown", backend);
    return 0;
}

jint FN(sessionCheckBackend)(JNIEnv *env, jclass cls, jlong handle, jint backend) {
    return check_backend(PTR(slab_session, handle), backend);
}

jint FN(sessionInspect)(JNIEnv *env, jclass cls, jlong handle, jbyteArray path) {
    slab_session *session = PTR(slab_session, handle);
    char *resolved;
    slab_model *model = read_path(session, env, path, &resolved);
    free(resolved);
    if (model == NULL) return 0;
    model_free(session->model);
    session->model = model;
    session->loaded = 0;
    return 1;
}

static int finite_values(const float *values, int64_t count) {
    for (int64_t i = 0; i < count; i++) {
        if (!isfinite(values[i])) return 0;
    }
    return 1;
}

static int open_model(slab_session *session, slab_model *model, char *path) {
    if (model == NULL) {
        free(path);
        return 0;
    }
    int ok = 0;
    if (model->protected_model) {
        set_error(&session->error, ERR_LICENSE, "the model is protected and no unlock key is installed");
    } else if (check_backend(session, session->backend)) {
        ok = !session->verify || (finite_values(model->weights, model->weight_count)
                                  && finite_values(model->bias, model->bias_count));
        if (!ok) set_error(&session->error, ERR_VERIFY, "the weights hold NaN or infinity");
    }
    if (!ok) {
        model_free(model);
        free(path);
        return 0;
    }
    model_free(session->model);
    free(session->path);
    session->model = model;
    session->path = path;
    session->loaded = 1;
    return 1;
}

jint FN(sessionOpen)(JNIEnv *env, jclass cls, jlong handle, jbyteArray path) {
    slab_session *session = PTR(slab_session, handle);
    char *resolved;
    slab_model *model = read_path(session, env, path, &resolved);
    return open_model(session, model, resolved);
}

jint FN(sessionReload)(JNIEnv *env, jclass cls, jlong handle) {
    slab_session *session = PTR(slab_session, handle);
    if (session->path == NULL) {
        set_error(&session->error, ERR_INVALID_ARG, "no model was opened");
        return 0;
    }
    char *path = copy_string(session->path);
    return open_model(session, model_read(path, &session->error), path);
}

jint FN(sessionUnload)(JNIEnv *env, jclass cls, jlong handle) {
    PTR(slab_session, handle)->loaded = 0;
    return 1;
}

jlong FN(sessionEstimatedMemory)(JNIEnv *env, jclass cls, jlong handle) {
    slab_model *model = PTR(slab_session, handle)->model;
    return model == NULL ? 0 : 4 * (model->weight_count + model->bias_count + model->input_elements
                                    + model->output_elements);
}

jint FN(sessionActiveBackend)(JNIEnv *env, jclass cls, jlong handle) {
    return PTR(slab_session, handle)->loaded ? BACKEND_CPU : -1;
}

/* ---------- a run ---------- */

static int is_image(const slab_desc *desc) {
    return desc->rank == 4 && (desc->dims[1] == 1 || desc->dims[1] == 3);
}

/* The frame, cropped to the quad or the landmarks, resized and normalised into an [N, C, H, W] input. */
static void fill_image(const slab_session *session, const slab_input *input, const slab_frame *frame,
                       const slab_desc *desc, float *x) {
    int channels = desc->dims[1], height = desc->dims[2], width = desc->dims[3];
    int x0 = 0, y0 = 0, x1 = frame->width, y1 = frame->height;
    int points = input->quad_count > 0 ? input->quad_count : input->landmark_count;
    const float *point = input->quad_count > 0 ? input->quad : input->landmarks;
    if (points > 0) {
        float min_x = INFINITY, min_y = INFINITY, max_x = -INFINITY, max_y = -INFINITY;
        for (int i = 0; i < points; i++) {
            min_x = fminf(min_x, point[2 * i]), max_x = fmaxf(max_x, point[2 * i]);
            min_y = fminf(min_y, point[2 * i + 1]), max_y = fmaxf(max_y, point[2 * i + 1]);
        }
        x0 = fminf(fmaxf(floorf(min_x), 0), frame->width - 1);
        y0 = fminf(fmaxf(floorf(min_y), 0), frame->height - 1);
        x1 = fmaxf(fminf(ceilf(max_x), frame->width), x0 + 1);
        y1 = fmaxf(fminf(ceilf(max_y), frame->height), y0 + 1);
    }
    int region_width = x1 - x0, region_height = y1 - y0, scaled_width = width, scaled_height = height;
    if (session->resize == 1 || session->resize == 2) {
        float sx = (float) width / region_width, sy = (float) height / region_height;
        float s = session->resize == 1 ? fminf(sx, sy) : fmaxf(sx, sy);
        scaled_width = fmaxf(1, roundf(region_width * s));
        scaled_height = fmaxf(1, roundf(region_height * s));
    }
    int left = (width - scaled_width) / 2, top = (height - scaled_height) / 2;
    for (int oy = 0; oy < height; oy++) {
        for (int ox = 0; ox < width; ox++) {
            int u = ox - left, v = oy - top;
            float rgb[3] = {session->pad, session->pad, session->pad};
            if (u >= 0 && u < scaled_width && v >= 0 && v < scaled_height) {
                pixel_rgb(frame, x0 + (int) ((u + 0.5f) * region_width / scaled_width),
                          y0 + (int) ((v + 0.5f) * region_height / scaled_height), rgb);
            }
            for (int c = 0; c < channels; c++) {
                float p = channels == 1 ? (rgb[0] + rgb[1] + rgb[2]) / 3 : rgb[session->bgr ? 2 - c : c];
                if (desc->dtype != DTYPE_U8) p = (p * session->scale - session->mean[c]) / session->std[c];
                for (int64_t n = 0; n < desc->dims[0]; n++) {
                    x[((n * channels + c) * height + oy) * width + ox] = p;
                }
            }
        }
    }
}

/* Fills x with the values of every model input for one item; 0 with the error set when one is missing. */
static int gather(slab_session *session, const slab_input *input, const slab_frame *item, float *x) {
    const slab_model *model = session->model;
    int first_image = 1;
    for (int i = 0; i < model->input_count; i++) {
        const slab_desc *desc = &model->inputs[i];
        const slab_tensor_in *tensor = NULL;
        for (int t = 0; t < input->tensor_count; t++) {
            const slab_tensor_in *candidate = &input->tensors[t];
            if (candidate->name != NULL ? strcmp(candidate->name, desc->name) == 0 : candidate->index == i) {
                tensor = candidate;
            }
        }
        const slab_frame *frame = NULL;
        for (int f = 0; f < input->named_count; f++) {
            if (strcmp(input->names[f], desc->name) == 0) frame = input->named[f];
        }
        if (is_image(desc) && frame == NULL && first_image) frame = item;
        first_image &= !is_image(desc);
        if (tensor != NULL) {
            if (tensor->count != desc->count) {
                set_error(&session->error, ERR_INVALID_ARG, "input %s takes %lld values, not %lld", desc->name,
                          (long long) desc->count, (long long) tensor->count);
                return 0;
            }
            for (int64_t k = 0; k < desc->count; k++) x[k] = element_float(tensor->data, tensor->dtype, k);
        } else if (is_image(desc) && frame != NULL) {
            fill_image(session, input, frame, desc, x);
        } else if (input->text != NULL) {
            size_t length = strlen(input->text);
            for (int64_t k = 0; k < desc->count; k++) x[k] = k < (int64_t) length ? (uint8_t) input->text[k] : 0;
        } else {
            set_error(&session->error, ERR_INVALID_ARG, "input %s is not set", desc->name);
            return 0;
        }
        x += desc->count;
    }
    return 1;
}

static int run_items(slab_session *session, const slab_input *input, slab_output *output) {
    const slab_model *model = session->model;
    const slab_frame *frame = input->frame;
    int items = 1;
    slab_frame *tiles = NULL;
    if (input->batch_count > 0) {
        items = input->batch_count;
    } else if (input->tiled && input->tile_size > 0 && frame != NULL) {
        int size = input->tile_size, columns = (frame->width + size - 1) / size;
        items = columns * ((frame->height + size - 1) / size);
        tiles = calloc(items, sizeof(slab_frame));
        for (int t = 0; t < items; t++) {
            int left = t % columns * size, top = t / columns * size;
            tiles[t] = *frame;
            tiles[t].pixels += (size_t) top * frame->stride + (size_t) left * pixel_size(frame->format);
            tiles[t].width = left + size > frame->width ? frame->width - left : size;
            tiles[t].height = top + size > frame->height ? frame->height - top : size;
        }
    }
    float *x = malloc((model->input_elements + 1) * sizeof(float));
    float *y = malloc((model->output_elements * items + 1) * sizeof(float));
    int ok = 1;
    for (int item = 0; ok && item < items; item++) {
        const slab_frame *source = input->batch_count > 0 ? input->batch[item] : tiles != NULL ? &tiles[item] : frame;
        ok = gather(session, input, source, x);
        for (int64_t o = 0; ok && o < model->output_elements; o++) {
            double sum = model->bias != NULL ? model->bias[o] : 0;
            if (model->weights == NULL) {
                sum += x[o];
            } else {
                for (int64_t i = 0; i < model->input_elements; i++) {
                    sum += (double) model->weights[o * model->input_elements + i] * x[i];
                }
            }
            y[item * model->output_elements + o] = (float) sum;
        }
    }
    for (int64_t o = 0, offset = 0; ok && o < model->output_count; offset += model->outputs[o++].count) {
        slab_desc *desc = &output->desc[o];
        *desc = model->outputs[o];
        desc->dims[0] *= items;
        desc->count *= items;
        output->data[o] = malloc(desc->count * dtype_size(desc->dtype));
        for (int item = 0; item < items; item++) {
            for (int64_t k = 0; k < model->outputs[o].count; k++) {
                element_store(output->data[o], desc->dtype, item * model->outputs[o].count + k,
                              y[item * model->output_elements + offset + k]);
            }
        }
        output->tensor_count++;
    }
    free(tiles);
    free(x);
    free(y);
    return ok;
}

/* ---------- generation ---------- */

static char **split(const char *text, char **words, int *count) {
    const char *p = text == NULL ? "" : text;
    while (*(p += strspn(p, " \t\r\n"))) {
        size_t length = strcspn(p, " \t\r\n");
        words = realloc(words, (*count + 1) * sizeof(char *));
        words[(*count)++] = strndup(p, length);
        p += length;
    }
    return words;
}

jint FN(sessionStart)(JNIEnv *env, jclass cls, jlong handle, jlong input_handle, jlong output_handle) {
    slab_session *session = PTR(slab_session, handle);
    const slab_input *input = PTR(slab_input, input_handle);
    slab_output *output = PTR(slab_output, output_handle);
    if (!session->loaded) {
        set_error(&session->error, ERR_INVALID_ARG, "no model is loaded");
        return 0;
    }
    if (!session->model->generative) {
        set_error(&session->error, ERR_UNSUPPORTED, "the model is not generative");
        return 0;
    }
    char **tokens = NULL;
    int count = 0, cached = 0;
    const char *reply = input->prompt;
    for (int m = 0; m < input->message_count; m++) {
        tokens = split(input->messages[m].text, tokens, &count);
        if (input->messages[m].frame != NULL) tokens = split(FRAME_TOKEN, tokens, &count);
        if (strcmp(input->messages[m].role, "user") == 0) reply = input->messages[m].text;
    }
    tokens = split(input->prompt, tokens, &count);
    if (session->context_length > 0 && count > session->context_length) {
        set_error(&session->error, ERR_CONTEXT_OVERFLOW, "the prompt has %d tokens, more than the context length %d",
                  count, session->context_length);
        free_words(tokens, count);
        return 0;
    }
    while (cached < count && cached < session->previous_count && strcmp(tokens[cached], session->previous[cached]) == 0) {
        cached++;
    }
    free_words(session->previous, session->previous_count);
    session->previous = tokens;
    session->previous_count = count;
    free_words(session->words, session->word_count);
    free_words(session->stops, session->stop_count);
    session->word_count = session->stop_count = 0;
    session->words = split(reply, NULL, &session->word_count);
    session->stops = NULL;
    for (int s = 0; s < input->stop_count; s++) session->stops = push(session->stops, session->stop_count++, input->stops[s]);
    session->max_tokens = input->max_tokens;
    session->position = session->cancelled = 0;
    session->started = 1;
    output_clear(output);
    output->backend = BACKEND_CPU;
    output->text = copy_string("");
    output->full_text = copy_string("");
    output->prompt_tokens = count;
    output->cached_tokens = cached;
    return 1;
}

jint FN(sessionNext)(JNIEnv *env, jclass cls, jlong handle, jlong output_handle) {
    slab_session *session = PTR(slab_session, handle);
    slab_output *output = PTR(slab_output, output_handle);
    if (!session->started) {
        set_error(&session->error, ERR_INVALID_ARG, "no generation was started");
        return -1;
    }
    const char *full = output->full_text != NULL ? output->full_text : "";
    char *next = NULL;
    if (session->cancelled) output->finish = 4;
    else if (session->max_tokens > 0 && session->position >= session->max_tokens) output->finish = 3;
    else if (session->position == session->word_count) output->finish = 1;
    else {
        const char *word = session->words[session->position];
        next = malloc(strlen(full) + strlen(word) + 2);
        sprintf(next, "%s%s%s", full, session->position > 0 ? " " : "", word);
        for (int s = 0; s < session->stop_count; s++) {
            if (*session->stops[s] && strstr(next, session->stops[s]) != NULL) output->finish = 2;
        }
    }
    if (output->finish != 0) {
        free(next);
        return 0;
    }
    free(output->text);
    output->text = copy_string(next + strlen(full));
    free(output->full_text);
    output->full_text = next;
    output->generated_tokens = ++session->position;
    return 1;
}

void FN(sessionCancel)(JNIEnv *env, jclass cls, jlong handle) {
    PTR(slab_session, handle)->cancelled = 1;
}

jint FN(sessionReset)(JNIEnv *env, jclass cls, jlong handle) {
    slab_session *session = PTR(slab_session, handle);
    free_words(session->previous, session->previous_count);
    session->previous = NULL;
    session->previous_count = 0;
    return 1;
}

jint FN(sessionRun)(JNIEnv *env, jclass cls, jlong handle, jlong input_handle, jlong output_handle) {
    slab_session *session = PTR(slab_session, handle);
    slab_output *output = PTR(slab_output, output_handle);
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    if (!session->loaded) {
        set_error(&session->error, ERR_INVALID_ARG, "no model is loaded");
        return 0;
    }
    if (session->model->generative) {
        if (!FN(sessionStart)(env, cls, handle, input_handle, output_handle)) return 0;
        while (FN(sessionNext)(env, cls, handle, output_handle) == 1) {}
        free(output->text);
        output->text = copy_string(output->full_text);
    } else {
        output_clear(output);
        if (!run_items(session, PTR(slab_input, input_handle), output)) {
            output_clear(output);
            return 0;
        }
    }
    for (int i = 0; i < session->model->label_count; i++) {
        output->labels = push(output->labels, output->label_count++, session->model->labels[i]);
    }
    clock_gettime(CLOCK_MONOTONIC, &end);
    output->latency_ms = (end.tv_sec - start.tv_sec) * 1e3 + (end.tv_nsec - start.tv_nsec) / 1e6;
    output->backend = BACKEND_CPU;
    return 1;
}

/* ---------- the description and errors ---------- */

static const slab_desc *describe(jlong handle, int output, int index) {
    const slab_model *model = PTR(slab_session, handle)->model;
    if (model == NULL || index < 0 || index >= (output ? model->output_count : model->input_count)) return NULL;
    return output ? &model->outputs[index] : &model->inputs[index];
}

jint FN(sessionIsProtected)(JNIEnv *env, jclass cls, jlong handle) {
    slab_model *model = PTR(slab_session, handle)->model;
    return model != NULL && model->protected_model;
}

jint FN(sessionIsGenerative)(JNIEnv *env, jclass cls, jlong handle) {
    slab_model *model = PTR(slab_session, handle)->model;
    return model != NULL && model->generative;
}

jint FN(sessionInputCount)(JNIEnv *env, jclass cls, jlong handle) {
    slab_model *model = PTR(slab_session, handle)->model;
    return model == NULL ? 0 : model->input_count;
}

jint FN(sessionOutputCount)(JNIEnv *env, jclass cls, jlong handle) {
    slab_model *model = PTR(slab_session, handle)->model;
    return model == NULL ? 0 : model->output_count;
}

#define DESCRIBE(kind, flag) \
    jbyteArray FN(session##kind##Name)(JNIEnv *env, jclass cls, jlong handle, jint index) { \
        const slab_desc *desc = describe(handle, flag, index); \
        return new_text(env, desc == NULL ? "" : desc->name); \
    } \
    jint FN(session##kind##Dtype)(JNIEnv *env, jclass cls, jlong handle, jint index) { \
        const slab_desc *desc = describe(handle, flag, index); \
        return desc == NULL ? 0 : desc->dtype; \
    } \
    jint FN(session##kind##Rank)(JNIEnv *env, jclass cls, jlong handle, jint index) { \
        const slab_desc *desc = describe(handle, flag, index); \
        return desc == NULL ? 0 : desc->rank; \
    } \
    jlong FN(session##kind##Dim)(JNIEnv *env, jclass cls, jlong handle, jint index, jint axis) { \
        const slab_desc *desc = describe(handle, flag, index); \
        return desc == NULL || axis < 0 || axis >= desc->rank ? 0 : desc->dims[axis]; \
    }
DESCRIBE(Input, 0)
DESCRIBE(Output, 1)

jint FN(sessionLabelCount)(JNIEnv *env, jclass cls, jlong handle) {
    slab_model *model = PTR(slab_session, handle)->model;
    return model == NULL ? 0 : model->label_count;
}

jbyteArray FN(sessionLabel)(JNIEnv *env, jclass cls, jlong handle, jint index) {
    slab_model *model = PTR(slab_session, handle)->model;
    return new_text(env, model == NULL || index < 0 || index >= model->label_count ? "" : model->labels[index]);
}

static const char *meta_value(JNIEnv *env, jlong handle, jbyteArray key_bytes) {
    slab_model *model = PTR(slab_session, handle)->model;
    char *key = copy_text(env, key_bytes);
    const char *value = NULL;
    for (int i = 0; model != NULL && i < model->meta_count; i++) {
        if (strcmp(model->meta[2 * i], key) == 0) value = model->meta[2 * i + 1];
    }
    free(key);
    return value;
}

jint FN(sessionHasMeta)(JNIEnv *env, jclass cls, jlong handle, jbyteArray key) {
    return meta_value(env, handle, key) != NULL;
}

jbyteArray FN(sessionMetaStr)(JNIEnv *env, jclass cls, jlong handle, jbyteArray key) {
    return new_text(env, meta_value(env, handle, key));
}

jint FN(sessionErrorCode)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_session, handle)->error.code; }

jbyteArray FN(sessionErrorMessage)(JNIEnv *env, jclass cls, jlong handle) {
    return new_text(env, PTR(slab_session, handle)->error.message);
}

jint FN(sessionSetRuntimeLicense)(JNIEnv *env, jclass cls, jlong handle, jbyteArray license) {
    return refuse_license(env, &PTR(slab_session, handle)->license, license);
}

jint FN(sessionLicenseError)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_session, handle)->license.reason; }

jbyteArray FN(sessionLicenseErrorMessage)(JNIEnv *env, jclass cls, jlong handle) {
    return new_text(env, PTR(slab_session, handle)->license.message);
}

LICENSE_NONE(session)
