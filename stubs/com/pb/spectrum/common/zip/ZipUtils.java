// Stand-in for the platform's zip helpers: reads one entry of a zip file.
package com.pb.spectrum.common.zip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Reads the first entry of a zip file that a filter accepts. The filter is given the paths
 * inside the zip; the entry is read into memory, so it outlives the zip file system.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Returns the first accepted entry as UTF-8 text; throws IOException when none is accepted.
     */
    public static String read(File zip, DirectoryStream.Filter<Path> filter) throws IOException {
        byte[] bytes = readEntry(zip.toPath(), filter);
        if (bytes == null) {
            throw new IOException("No matching entry in " + zip);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns the bytes of the first accepted entry, or null when none is accepted.
     */
    public static InputStream getInputStream(Path zip, DirectoryStream.Filter<Path> filter) throws IOException {
        byte[] bytes = readEntry(zip, filter);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    private static byte[] readEntry(Path zip, DirectoryStream.Filter<Path> filter) throws IOException {
        try (FileSystem zipFs = FileSystems.newFileSystem(zip);
             Stream<Path> entries = Files.walk(zipFs.getPath("/"))) {
            Iterator<Path> it = entries.iterator();
            while (it.hasNext()) {
                Path entry = it.next();
                if (entry.getNameCount() > 0 && filter.accept(entry)) {
                    return Files.readAllBytes(entry);
                }
            }
        }
        return null;
    }
}
