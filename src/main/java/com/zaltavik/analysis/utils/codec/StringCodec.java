package com.zaltavik.analysis.utils.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible text transform: the UTF-8 bytes of the text are XORed with the UTF-8 bytes of the key
 * (the key repeats over the text), and the result is Base64 encoded without line breaks. The
 * receiver decodes Base64 and XORs with the same key to get the text back.
 */
public class StringCodec {

    /**
     * An empty key leaves the bytes as they are, so the result is then plain Base64 of the text.
     */
    public static String transform(String key, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length > 0) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
            }
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
