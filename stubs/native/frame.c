/*
 * Stand-in for the native slab runtime: image frames. A frame owns a tight copy of its pixels;
 * encoded images are decoded by javax.imageio through JNI.
 */
#include <math.h>
#include <stdio.h>
#include "slab.h"

int pixel_size(int format) {
    switch (format) {
        case PIXEL_RGB8: case PIXEL_BGR8: return 3;
        case PIXEL_RGBA8: case PIXEL_BGRA8: return 4;
        case PIXEL_GRAY8: return 1;
        default: return 0;
    }
}

void frame_set(slab_frame *frame, int width, int height, int format, uint8_t *pixels) {
    free(frame->pixels);
    frame->width = width;
    frame->height = height;
    frame->format = format;
    frame->stride = width * pixel_size(format);
    frame->pixels = pixels;
}

void pixel_rgb(const slab_frame *frame, int x, int y, float rgb[3]) {
    const uint8_t *p = frame->pixels + (size_t) y * frame->stride + (size_t) x * pixel_size(frame->format);
    int bgr = frame->format == PIXEL_BGR8 || frame->format == PIXEL_BGRA8;
    for (int c = 0; c < 3; c++) {
        rgb[c] = frame->format == PIXEL_GRAY8 ? p[0] : p[bgr ? 2 - c : c];
    }
}

/* Copies width x height pixels from a strided source into the frame, turned by an EXIF code. */
static int set_oriented(slab_frame *frame, const uint8_t *source, int width, int height, int stride,
                        int format, int orientation) {
    if (orientation != 1 && orientation != 3 && orientation != 6 && orientation != 8) {
        set_error(&frame->error, ERR_INVALID_ARG, "orientation %d is not 1, 3, 6 or 8", orientation);
        return 0;
    }
    int bpp = pixel_size(format), turned = orientation == 6 || orientation == 8;
    int out_width = turned ? height : width, out_height = turned ? width : height;
    uint8_t *pixels = malloc((size_t) width * height * bpp);
    for (int oy = 0; oy < out_height; oy++) {
        for (int ox = 0; ox < out_width; ox++) {
            int x = ox, y = oy;
            if (orientation == 3) x = width - 1 - ox, y = height - 1 - oy;
            if (orientation == 6) x = oy, y = height - 1 - ox;
            if (orientation == 8) x = width - 1 - oy, y = ox;
            memcpy(pixels + ((size_t) oy * out_width + ox) * bpp, source + (size_t) y * stride + (size_t) x * bpp, bpp);
        }
    }
    frame_set(frame, out_width, out_height, format, pixels);
    return 1;
}

static int set_pixels(slab_frame *frame, const uint8_t *source, jlong length, int width, int height, int stride,
                      int format, int orientation) {
    int bpp = pixel_size(format);
    if (width <= 0 || height <= 0) {
        set_error(&frame->error, ERR_INVALID_ARG, "size %dx%d is not positive", width, height);
        return 0;
    }
    if (bpp == 0) {
        set_error(&frame->error, ERR_IMAGE_UNSUPPORTED, "pixel format %d is not supported", format);
        return 0;
    }
    if (stride < width * bpp) {
        set_error(&frame->error, ERR_INVALID_ARG, "stride %d is less than %d", stride, width * bpp);
        return 0;
    }
    if (length < (jlong) stride * (height - 1) + (jlong) width * bpp) {
        set_error(&frame->error, ERR_INVALID_ARG, "%lld bytes are too few for %dx%d pixels", (long long) length,
                  width, height);
        return 0;
    }
    return set_oriented(frame, source, width, height, stride, format, orientation);
}

jlong FN(frameNew)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(slab_frame));
}

slab_frame *frame_copy(const slab_frame *frame) {
    slab_frame *copy = calloc(1, sizeof(slab_frame));
    size_t size = (size_t) frame->stride * frame->height;
    uint8_t *pixels = malloc(size + 1);
    if (size > 0) memcpy(pixels, frame->pixels, size);
    frame_set(copy, frame->width, frame->height, frame->format, pixels);
    return copy;
}

void frame_free(slab_frame *frame) {
    if (frame == NULL) return;
    free(frame->pixels);
    free(frame);
}

void FN(frameFree)(JNIEnv *env, jclass cls, jlong handle) {
    frame_free(PTR(slab_frame, handle));
}

jint FN(frameLoadEncoded)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    slab_frame *frame = PTR(slab_frame, handle);
    jclass stream_class = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
    jobject stream = (*env)->NewObject(env, stream_class,
            (*env)->GetMethodID(env, stream_class, "<init>", "([B)V"), data);
    jclass io = (*env)->FindClass(env, "javax/imageio/ImageIO");
    jobject image = (*env)->CallStaticObjectMethod(env, io,
            (*env)->GetStaticMethodID(env, io, "read", "(Ljava/io/InputStream;)Ljava/awt/image/BufferedImage;"), stream);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        image = NULL;
    }
    if (image == NULL) {
        set_error(&frame->error, ERR_IMAGE_UNREADABLE, "the bytes are not a readable image");
        return 0;
    }
    jclass image_class = (*env)->GetObjectClass(env, image);
    int width = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, image_class, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, image_class, "getHeight", "()I"));
    jobject model = (*env)->CallObjectMethod(env, image,
            (*env)->GetMethodID(env, image_class, "getColorModel", "()Ljava/awt/image/ColorModel;"));
    int alpha = (*env)->CallBooleanMethod(env, model,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, model), "hasAlpha", "()Z"));
    jintArray argb = (*env)->CallObjectMethod(env, image,
            (*env)->GetMethodID(env, image_class, "getRGB", "(IIII[III)[I"), 0, 0, width, height, NULL, 0, width);
    jint *values = (*env)->GetIntArrayElements(env, argb, NULL);
    /* getRGB turns a grey colour space's linear values into sRGB, so grey comes from band 0. */
    jclass model_class = (*env)->GetObjectClass(env, model);
    jobject space = (*env)->CallObjectMethod(env, model,
            (*env)->GetMethodID(env, model_class, "getColorSpace", "()Ljava/awt/color/ColorSpace;"));
    jint *grey = NULL;
    jintArray samples = NULL;
    int grey_max = 0;
    if ((*env)->CallIntMethod(env, space, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, space), "getType",
                                                               "()I")) == 6 /* ColorSpace.TYPE_GRAY */) {
        grey_max = (1 << (*env)->CallIntMethod(env, model,
                (*env)->GetMethodID(env, model_class, "getComponentSize", "(I)I"), 0)) - 1;
        jobject raster = (*env)->CallObjectMethod(env, image,
                (*env)->GetMethodID(env, image_class, "getRaster", "()Ljava/awt/image/WritableRaster;"));
        samples = (*env)->CallObjectMethod(env, raster, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, raster),
                "getSamples", "(IIIII[I)[I"), 0, 0, width, height, 0, NULL);
        grey = (*env)->GetIntArrayElements(env, samples, NULL);
    }
    int bpp = alpha ? 4 : 3;
    uint8_t *pixels = malloc((size_t) width * height * bpp);
    for (size_t i = 0; i < (size_t) width * height; i++) {
        uint32_t v = (uint32_t) values[i];
        uint8_t *p = pixels + i * bpp;
        p[0] = v >> 16, p[1] = v >> 8, p[2] = v;
        if (grey != NULL) p[0] = p[1] = p[2] = ((jlong) grey[i] * 255 + grey_max / 2) / grey_max;
        if (alpha) p[3] = v >> 24;
    }
    (*env)->ReleaseIntArrayElements(env, argb, values, JNI_ABORT);
    if (grey != NULL) (*env)->ReleaseIntArrayElements(env, samples, grey, JNI_ABORT);
    frame_set(frame, width, height, alpha ? PIXEL_RGBA8 : PIXEL_RGB8, pixels);
    return 1;
}

jint FN(frameLoadFile)(JNIEnv *env, jclass cls, jlong handle, jbyteArray path) {
    char *name = copy_text(env, path);
    FILE *file = fopen(name, "rb");
    if (file == NULL) {
        set_error(&PTR(slab_frame, handle)->error, ERR_IO, "cannot read %s", name);
        free(name);
        return 0;
    }
    free(name);
    size_t size = 0, capacity = 1 << 16, n;
    char *data = malloc(capacity);
    while ((n = fread(data + size, 1, capacity - size, file)) > 0) {
        size += n;
        if (size == capacity) data = realloc(data, capacity *= 2);
    }
    fclose(file);
    jbyteArray bytes = new_bytes(env, data, size);
    free(data);
    return FN(frameLoadEncoded)(env, cls, handle, bytes);
}

jint FN(frameSetPixels)(JNIEnv *env, jclass cls, jlong handle, jbyteArray pixels, jint width, jint height,
                        jint stride, jint format, jint orientation) {
    jbyte *source = (*env)->GetByteArrayElements(env, pixels, NULL);
    int ok = set_pixels(PTR(slab_frame, handle), (uint8_t *) source, (*env)->GetArrayLength(env, pixels), width,
                        height, stride, format, orientation);
    (*env)->ReleaseByteArrayElements(env, pixels, source, JNI_ABORT);
    return ok;
}

jint FN(frameSetPixelsBuffer)(JNIEnv *env, jclass cls, jlong handle, jobject buffer, jint capacity, jint width,
                              jint height, jint stride, jint format, jint orientation) {
    return set_pixels(PTR(slab_frame, handle), (*env)->GetDirectBufferAddress(env, buffer), capacity, width, height,
                      stride, format, orientation);
}

/* Slab.YUV_* in order: BT.601 full, BT.601 video, BT.709 video, BT.709 full. */
jint FN(frameSetYuv)(JNIEnv *env, jclass cls, jlong handle, jobject y_buffer, jint y_limit, jint y_stride,
                     jobject u_buffer, jint u_limit, jobject v_buffer, jint v_limit, jint uv_stride,
                     jint uv_pixel_stride, jint width, jint height, jint color_space, jint orientation) {
    slab_frame *frame = PTR(slab_frame, handle);
    if (width <= 0 || height <= 0 || color_space < 0 || color_space > 3) {
        set_error(&frame->error, ERR_INVALID_ARG, "size %dx%d or colour space %d is not valid", width, height,
                  color_space);
        return 0;
    }
    const uint8_t *yp = (*env)->GetDirectBufferAddress(env, y_buffer);
    const uint8_t *up = (*env)->GetDirectBufferAddress(env, u_buffer);
    const uint8_t *vp = (*env)->GetDirectBufferAddress(env, v_buffer);
    int bt709 = color_space >= 2, video = color_space == 1 || color_space == 2;
    float kr = bt709 ? 0.2126f : 0.299f, kb = bt709 ? 0.0722f : 0.114f;
    uint8_t *rgb = malloc((size_t) width * height * 3);
    for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
            jlong yi = (jlong) row * y_stride + col;
            jlong ci = (jlong) (row / 2) * uv_stride + (jlong) (col / 2) * uv_pixel_stride;
            if (yi < 0 || yi >= y_limit || ci < 0 || ci >= u_limit || ci >= v_limit) {
                free(rgb);
                set_error(&frame->error, ERR_INVALID_ARG, "pixel %d,%d lies outside its plane", col, row);
                return 0;
            }
            float luma = yp[yi], cb = up[ci] - 128.0f, cr = vp[ci] - 128.0f;
            if (video) luma = (luma - 16) * 255 / 219, cb = cb * 255 / 224, cr = cr * 255 / 224;
            float r = luma + 2 * (1 - kr) * cr, b = luma + 2 * (1 - kb) * cb;
            float value[3] = {r, (luma - kr * r - kb * b) / (1 - kr - kb), b};
            for (int c = 0; c < 3; c++) {
                float v = roundf(value[c]);
                rgb[((size_t) row * width + col) * 3 + c] = v < 0 ? 0 : v > 255 ? 255 : (uint8_t) v;
            }
        }
    }
    int ok = set_oriented(frame, rgb, width, height, width * 3, PIXEL_RGB8, orientation);
    free(rgb);
    return ok;
}

jint FN(frameCropInto)(JNIEnv *env, jclass cls, jlong source_handle, jlong target_handle, jint x, jint y,
                       jint width, jint height) {
    slab_frame *source = PTR(slab_frame, source_handle), *target = PTR(slab_frame, target_handle);
    if (x < 0 || y < 0 || width <= 0 || height <= 0 || (jlong) x + width > source->width ||
        (jlong) y + height > source->height) {
        set_error(&target->error, ERR_INVALID_ARG, "crop %d,%d %dx%d lies outside the %dx%d frame", x, y, width,
                  height, source->width, source->height);
        return 0;
    }
    int bpp = pixel_size(source->format);
    return set_oriented(target, source->pixels + (size_t) y * source->stride + (size_t) x * bpp, width, height,
                        source->stride, source->format, 1);
}

jint FN(frameWithAlpha)(JNIEnv *env, jclass cls, jlong handle, jlong mask_handle, jlong output_handle) {
    slab_frame *frame = PTR(slab_frame, handle), *mask = PTR(slab_frame, mask_handle);
    slab_frame *output = PTR(slab_frame, output_handle);
    if (mask->format != PIXEL_GRAY8 || mask->width != frame->width || mask->height != frame->height) {
        set_error(&output->error, ERR_INVALID_ARG, "the mask must be GRAY8 and %dx%d", frame->width, frame->height);
        return 0;
    }
    uint8_t *pixels = malloc((size_t) frame->width * frame->height * 4), *p = pixels;
    for (int y = 0; y < frame->height; y++) {
        for (int x = 0; x < frame->width; x++, p += 4) {
            float rgb[3];
            pixel_rgb(frame, x, y, rgb);
            p[0] = rgb[0], p[1] = rgb[1], p[2] = rgb[2];
            p[3] = mask->pixels[(size_t) y * mask->stride + x];
        }
    }
    frame_set(output, frame->width, frame->height, PIXEL_RGBA8, pixels);
    return 1;
}

jint FN(frameWidth)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_frame, handle)->width; }
jint FN(frameHeight)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_frame, handle)->height; }
jint FN(frameFormat)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_frame, handle)->format; }
jint FN(frameStride)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_frame, handle)->stride; }

jbyteArray FN(framePixels)(JNIEnv *env, jclass cls, jlong handle) {
    slab_frame *frame = PTR(slab_frame, handle);
    return new_bytes(env, frame->pixels, (size_t) frame->stride * frame->height);
}

jint FN(frameErrorCode)(JNIEnv *env, jclass cls, jlong handle) { return PTR(slab_frame, handle)->error.code; }

jbyteArray FN(frameErrorMessage)(JNIEnv *env, jclass cls, jlong handle) {
    return new_text(env, PTR(slab_frame, handle)->error.message);
}
