// Stand-in for the platform's report archiving settings.
package com.pb.spectrum.platform.server.config.api.report;

/**
 * How a job's report is archived to disk: whether at all, whether an existing file is replaced,
 * which parts the file name carries (bits: 1 date, 2 source, 4 stage) and the target folder.
 */
public class ReportConfiguration {
    private boolean archiveReport;
    private boolean archiveOverwriteExisting;
    private int archiveOutputFilenameTemplateBitmask;
    private String archivePath;

    public boolean getArchiveReport() {
        return archiveReport;
    }

    public void setArchiveReport(boolean archiveReport) {
        this.archiveReport = archiveReport;
    }

    public boolean getArchiveOverwriteExisting() {
        return archiveOverwriteExisting;
    }

    public void setArchiveOverwriteExisting(boolean archiveOverwriteExisting) {
        this.archiveOverwriteExisting = archiveOverwriteExisting;
    }

    public int getArchiveOutputFilenameTemplateBitmask() {
        return archiveOutputFilenameTemplateBitmask;
    }

    public void setArchiveOutputFilenameTemplateBitmask(int archiveOutputFilenameTemplateBitmask) {
        this.archiveOutputFilenameTemplateBitmask = archiveOutputFilenameTemplateBitmask;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }
}
