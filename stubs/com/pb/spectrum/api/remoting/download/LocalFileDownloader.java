// Stand-in for the platform's remote file download service: copies through java.net.URL.
package com.pb.spectrum.api.remoting.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies what the URL's stream gives into directory/fileName, creating the directory.
 */
public class LocalFileDownloader implements RemoteFileDownloader {

    @Override
    public File downloadFile(String url, String directory, String fileName) throws IOException {
        File target = new File(directory, fileName);
        Files.createDirectories(target.getParentFile().toPath());
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }
}
