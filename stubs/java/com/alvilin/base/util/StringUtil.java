// Stand-in for the host library's StringUtil: emptiness check and reading text as UTF-8.
package com.alvilin.base.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringUtil {
    private StringUtil() {
    }

    /** True for null or "". */
    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    /** The whole file as UTF-8 text; null for a null file. */
    public static String getStringFromFile(File file) throws IOException {
        if (file == null) {
            return null;
        }
        return getStringFromInputStream(new FileInputStream(file));
    }

    /** Reads the stream to its end as UTF-8 text and closes it; null for a null stream. */
    public static String getStringFromInputStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
