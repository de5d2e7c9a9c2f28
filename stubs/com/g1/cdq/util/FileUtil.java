// Stand-in for the platform's file utilities.
package com.g1.cdq.util;

import java.io.File;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes the file or folder with everything below it. Symbolic links are deleted, not
     * followed.
     *
     * @return whether the file or folder itself was deleted (false when it did not exist)
     */
    public static boolean deleteDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null && !Files.isSymbolicLink(directory.toPath())) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return directory.delete();
    }
}
