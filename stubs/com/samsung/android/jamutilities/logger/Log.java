/*
 * Stand-in for the jam utilities logger, which is not served by any registry: it hands each call
 * on to android.util.Log.
 */
package com.samsung.android.jamutilities.logger;

public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
