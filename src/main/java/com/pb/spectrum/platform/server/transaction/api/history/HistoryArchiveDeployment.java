package com.pb.spectrum.platform.server.transaction.api.history;

/**
 * A history archive to import: its local file path, and the URL it is fetched from when that path
 * does not exist.
 */
public class HistoryArchiveDeployment {

    private final String filePath;
    private final String url;

    public HistoryArchiveDeployment(String filePath, String url) {
        this.filePath = filePath;
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }
}
