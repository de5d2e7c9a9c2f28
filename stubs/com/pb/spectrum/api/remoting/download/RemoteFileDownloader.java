// Stand-in for the platform's remoting API: fetches a file from a URL.
package com.pb.spectrum.api.remoting.download;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the content of a URL into a local file.
 */
public interface RemoteFileDownloader {

    /**
     * Saves what the URL serves as directory/fileName and returns that file.
     */
    File downloadFile(String url, String directory, String fileName) throws IOException;
}
