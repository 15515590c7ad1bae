/*
 * Converts between Java strings and UTF-8 byte arrays for native calls; encode throws on null,
 * while decode turns null into an empty string.
 */
package dev.slab;

import java.nio.charset.StandardCharsets;

/** UTF-8 helpers shared by the binding classes. */
final class Text {
    private Text() {}

    static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Decodes UTF-8 bytes; null gives an empty string. */
    static String decode(byte[] utf8) {
        return utf8 == null ? "" : new String(utf8, StandardCharsets.UTF_8);
    }
}
