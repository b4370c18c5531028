/*
 * Closes a Closeable, returning at once on null and swallowing any IOException that close throws.
 */
package com.zalvono.sylib.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
