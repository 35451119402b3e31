package com.obvofen.util;

import java.io.File;

/**
 * Makes Files whose relative paths are taken against the working directory.
 */
public class AbsoluteFile {
    public static File create(String path) {
        File file = new File(path);

        if (!file.isAbsolute()) {
            file = new File(System.getProperty("user.dir"), path);
        }

        return file;
    }
}
