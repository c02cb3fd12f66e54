// Stand-in for the host library's FileUtil: writes a string to a file as UTF-8.
package com.alvilin.base.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    private FileUtil() {
    }

    /** Replaces the file's content with content (UTF-8); a null content leaves an empty file. */
    public static void writeStringToFile(String content, File file) throws IOException {
        OutputStream out = new FileOutputStream(file, false);
        try {
            if (content != null) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
        } finally {
            out.close();
        }
    }
}
