/*
 * Turns a param map into a stable preset string and back. Keys are sorted through a TreeMap, so
 * {b=2, a=x y} always encodes as a=x%20y&b=2.
 */
package com.samsung.audiosuite.fxbase.presets;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes a parameter map as a preset string and back: "id=value" entries joined by '&amp;',
 * each part URI-encoded.
 */
public final class PresetCodec {

    private PresetCodec() {
    }

    public static String encode(Map<String, String> params) {
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return builder.toString();
    }

    /**
     * Entries without '=' are skipped.
     */
    public static Map<String, String> decode(String preset) {
        final Map<String, String> params = new TreeMap<>();
        for (String entry : preset.split("&")) {
            final int split = entry.indexOf('=');
            // split > 0 also skips entries with an empty key, such as =5. Decoding an empty string
            // gives an empty map, and a later duplicate key replaces the earlier one.
            if (split > 0) {
                params.put(Uri.decode(entry.substring(0, split)), Uri.decode(entry.substring(split + 1)));
            }
        }
        return params;
    }
}
