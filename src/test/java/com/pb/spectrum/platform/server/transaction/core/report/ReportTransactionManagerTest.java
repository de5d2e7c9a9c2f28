/*
 * Checks, against the test host from HostTestSupport, how reports are registered, stored, listed,
 * archived to disk and removed. Registration goes either through the job transaction manager, for
 * a job created first, or straight to the report transaction manager under a bare id such as "j".
 * Small helpers build a registration and an archive configuration rooted under workDir, then read
 * back what landed in an archive folder. The archive file name is the report name plus parts
 * chosen by a bitmask, which the tests pin down case by case.
 */
package com.pb.spectrum.platform.server.transaction.core.report;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReportTransactionManagerTest extends HostTestSupport {

    /**
     * Owner "admin", name "Summary" and format "pdf" are fixed, so every archive name starts with
     * Summary and ends with .pdf; source, stage and job number may be null.
     */
    private static ReportRegistration reg(String body, String source, String stage, String jobNumber) {
        ReportRegistration r = new ReportRegistration();
        r.setOwner("admin");
        r.setName("Summary");
        r.setOutputFormat("pdf");
        r.setCompleted(new Date());
        r.setReportBytes(body.getBytes(StandardCharsets.UTF_8));
        r.setSource(source);
        r.setSourceStage(stage);
        r.setJobNumber(jobNumber);
        return r;
    }

    /**
     * Archiving is always switched on here, and callers that need it off clear it afterwards. The
     * archive folder is named dir under workDir.
     */
    private ReportConfiguration cfg(int mask, boolean overwrite, String dir) {
        ReportConfiguration c = new ReportConfiguration();
        c.setArchiveReport(true);
        c.setArchiveOverwriteExisting(overwrite);
        c.setArchiveOutputFilenameTemplateBitmask(mask);
        c.setArchivePath(new File(workDir, dir).getPath());
        return c;
    }

    private String only(String dir) {
        String[] names = new File(workDir, dir).list();
        assertEquals(1, names.length, dir);
        return names[0];
    }

    private String read(String dir, String name) throws Exception {
        return Files.readString(new File(new File(workDir, dir), name).toPath());
    }

    /**
     * Registers under id "j" and returns the one archived file name. The folder name joins the
     * mask and all three parts, with null printed as "null", so each case gets a fresh folder and
     * no earlier file is kept in place of the new one. For example, mask 2 with null, "", null
     * gives "r2nullnull", and with "  ", null, "" gives "r2  null".
     */
    private String archivedName(int mask, String source, String stage, String jobNumber) throws Exception {
        String dir = "r" + mask + source + stage + jobNumber;
        host.reportTransactionManager.registerReport("j", reg("x", source, stage, jobNumber), cfg(mask, false, dir));
        return only(dir);
    }

    /** A job's report is stored, listed on its history item and archived under the masked name. */
    @Test
    void jobReportIsStoredListedAndArchived() throws Exception {
        createJob("job-1", "Lookup");
        // The date is read before and after registering, so a run that crosses midnight still
        // matches one of the two.
        String before = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        host.jobTransactionManager.registerJobReport("job-1",
                new JobReport(reg("report body", null, "Writer", "12"), cfg(7, false, "reports")));
        String after = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

        ReportDescriptor d = host.reportTransactionManager.listReports("job-1").iterator().next();
        Report r = host.reportTransactionManager.getReport(d.getId());
        assertEquals("Summary", d.getName());
        assertEquals("pdf", d.getOutputFormat());
        assertEquals("job-1", r.getJobId());
        assertEquals("admin", r.getOwner());
        assertEquals("report body", new String(r.getReportBytes(), StandardCharsets.UTF_8));
        assertEquals(Set.of(d.getId()), host.reportTransactionManager.getReports("job-1").stream()
                .map(Report::getId).collect(Collectors.toSet()));
        assertEquals(1, host.reportTransactionManager.listReports(
                new Search(QueryBuilder.builder().term("jobId", "job-1").build())).size());

        String name = only("reports");
        // Mask 7 is expected to give name, date, stage and job number in that order. The source is
        // null, yet it does not show as NoSource, because the job number takes its place.
        Matcher m = Pattern.compile("Summary_(.+)_Writer_Job12\\.pdf").matcher(name);
        assertTrue(m.matches(), name);
        assertTrue(m.group(1).equals(before) || m.group(1).equals(after), name);
        assertEquals("report body", read("reports", name));
    }

    /** The name takes stage before source; the job number replaces the source; blanks give NoSource. */
    @Test
    void archiveNameParts() throws Exception {
        // Mask 0 adds nothing. Bit 2 adds the source, or NoSource when the source is null or
        // blank. Bit 4 adds the stage. With 6, the stage comes first and the job number shows
        // instead of the source, and an empty stage is simply dropped.
        assertEquals("Summary.pdf", archivedName(0, "Src", "St", "5"));
        assertEquals("Summary_Src.pdf", archivedName(2, "Src", "St", null));
        assertEquals("Summary_NoSource.pdf", archivedName(2, "  ", null, ""));
        assertEquals("Summary_NoSource.pdf", archivedName(2, null, "", null));
        assertEquals("Summary_St.pdf", archivedName(4, "Src", "St", null));
        assertEquals("Summary_St_Job5.pdf", archivedName(6, "Src", "St", "5"));
        assertEquals("Summary_Job5.pdf", archivedName(6, "Src", "", "5"));
    }

    /** Each registration stores a new report; the archive file is replaced only when overwriting is on. */
    @Test
    void existingArchiveFileIsKeptUnlessOverwriting() throws Exception {
        // Both writes go to Summary.pdf in the same folder; with overwriting off, the second
        // leaves the first body in place.
        host.reportTransactionManager.registerReport("j", reg("one", null, null, null), cfg(0, false, "out"));
        host.reportTransactionManager.registerReport("j", reg("two", null, null, null), cfg(0, false, "out"));
        assertEquals("one", read("out", "Summary.pdf"));
        // With overwriting on, the file now holds the third body, and all three reports are stored
        // whatever happened to the file.
        host.reportTransactionManager.registerReport("j", reg("three", null, null, null), cfg(0, true, "out"));
        assertEquals("three", read("out", "Summary.pdf"));
        assertEquals(3, host.reportTransactionManager.getReports("j").size());

        // Archiving is switched off after the helper turned it on. No folder is created, but the
        // report is still stored, bringing the count to four.
        ReportConfiguration off = cfg(0, true, "none");
        off.setArchiveReport(false);
        host.reportTransactionManager.registerReport("j", reg("four", null, null, null), off);
        assertFalse(new File(workDir, "none").exists());
        assertEquals(4, host.reportTransactionManager.getReports("j").size());
    }

    /** A null registration or configuration is refused before anything is stored. */
    @Test
    void nullRegistrationOrConfigurationIsRejected() {
        // Both calls must throw IllegalArgumentException, and the empty result for "j" afterwards
        // shows that neither one stored a report.
        assertThrows(IllegalArgumentException.class,
                () -> host.reportTransactionManager.registerReport("j", null, cfg(0, false, "out")));
        assertThrows(IllegalArgumentException.class,
                () -> host.reportTransactionManager.registerReport("j", reg("x", null, null, null), null));
        assertDoesNotThrow(() -> assertTrue(host.reportTransactionManager.getReports("j").isEmpty()));
    }

    /** removeReport returns what it removed; removeReports clears one job only; no item, no descriptors. */
    @Test
    void removeReports() throws Exception {
        ReportConfiguration off = new ReportConfiguration();
        String a1 = host.reportTransactionManager.registerReport("a", reg("1", null, null, null), off).getId();
        host.reportTransactionManager.registerReport("a", reg("2", null, null, null), off);
        host.reportTransactionManager.registerReport("b", reg("3", null, null, null), off);
        assertEquals(2, host.reportTransactionManager.getReports("a").size());

        // The removed report comes back with its id and body. After that it can no longer be
        // fetched, and job "a" keeps one report.
        Report removed = host.reportTransactionManager.removeReport(a1);
        assertEquals(a1, removed.getId());
        assertEquals("1", new String(removed.getReportBytes(), StandardCharsets.UTF_8));
        assertNull(host.reportTransactionManager.getReport(a1));
        assertEquals(1, host.reportTransactionManager.getReports("a").size());

        // Only job "a" is cleared. Job "b" was never created with createJob, so listReports is
        // expected to give null for it, even though getReports still finds its report.
        host.reportTransactionManager.removeReports("a");
        assertTrue(host.reportTransactionManager.getReports("a").isEmpty());
        assertEquals(1, host.reportTransactionManager.getReports("b").size());
        assertNull(host.reportTransactionManager.listReports("b"));
    }
}
