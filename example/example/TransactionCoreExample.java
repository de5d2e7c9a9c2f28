/*
 * Assembles the transaction managers by hand and drives one job through its life. The constructor
 * creates shared collaborators (one index manager, sequencer, lock factory, ACL provider and
 * history item map), passes them to each manager through setters, links the managers to one
 * another, and only then starts them. main builds an instance, creates and finishes a job,
 * attaches a report, logs a service response, lists jobs and service history, then lowers the
 * archive retention and runs the archive task, printing each result. All fields are public and
 * final, so a caller reaches the same wired objects main uses.
 */
package example;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.persistence.index.InMemoryIndexManager;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.api.persistence.lock.InMemoryLockFactory;
import com.pb.spectrum.api.remoting.download.LocalFileDownloader;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.InMemoryAuditDBAccess;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedLock;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedMap;
import com.pb.spectrum.platform.server.common.persistence.index.snapshot.InMemorySnapshotManager;
import com.pb.spectrum.platform.server.common.persistence.sequencer.InMemorySequencerManager;
import com.pb.spectrum.platform.server.config.api.acl.InMemoryAclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;
import com.pb.spectrum.platform.server.config.api.archive.InMemoryArchiveConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.XmlDataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.history.InMemoryHistoryConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.XmlProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.job.JobProcessState;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistory;
import com.pb.spectrum.platform.server.transaction.core.archive.ArchiveTransactionHistory;
import com.pb.spectrum.platform.server.transaction.core.archive.impl.ArchiveTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.archive.task.ArchiveRunner;
import com.pb.spectrum.platform.server.transaction.core.audit.SelectableAuditDBAccess;
import com.pb.spectrum.platform.server.transaction.core.bundle.impl.ResourceBundleTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.HistoryImporterStrategy;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.ExecutionHistoryImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.HistoryImporterStrategy18_2;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.JobSnapshotImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.ProcessFlowSnapshotImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.ReportImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.ResourceBundleImporter;
import com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2.TransactionImporter;
import com.pb.spectrum.platform.server.transaction.core.history.impl.HistoryTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.index.impl.IndexTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.job.impl.JobTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.processflow.impl.ProcessFlowTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.report.impl.ReportTransactionManagerImpl;
import com.pb.spectrum.platform.server.transaction.core.service.ServiceLoggingTransactionManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part: creates the in-memory stand-ins and the real managers, wires them through
 * their setters as the host's Spring context does, and starts them. The fields stay reachable, so
 * a caller (jshell, a test) can use the wired managers; {@link #main} sets them going.
 */
public class TransactionCoreExample {

    /**
     * Root folder for every file the instance writes: the index snapshot zip, archive output, the
     * tmp folder and stored resources each go to a named path inside it.
     */
    public final File workDir;

    /**
     * Handed to the history, report, resource bundle, process flow, job, service logging and
     * archive managers, the 18.2 import strategy and the snapshot manager, so all of them hold the
     * same index manager.
     */
    public final InMemoryIndexManager indexManager = new InMemoryIndexManager();
    public final InMemorySequencerManager sequencerManager = new InMemorySequencerManager();
    /**
     * Shared by the history, service logging and archive managers; the sequencer above is shared
     * by the history and archive managers, and the ACL provider by the history, process flow, job
     * and archive managers.
     */
    public final InMemoryLockFactory lockFactory = new InMemoryLockFactory();
    public final InMemoryAclConfigurationProvider aclConfigurationProvider = new InMemoryAclConfigurationProvider();
    /**
     * Given to both the history manager and the archive manager, so both hold the same map.
     */
    public final DistributedMap<String, String> historyItemMap = new DistributedMap<>();
    /**
     * Only the archive manager receives this lock.
     */
    public final DistributedLock purgeLock = new DistributedLock();
    public final LocalFileDownloader fileDownloader = new LocalFileDownloader();
    public final InMemoryHistoryConfigurationProvider historyConfigurationProvider = new InMemoryHistoryConfigurationProvider();
    /**
     * Edited in the constructor and again in main; the archive manager is given a provider built
     * around this very object.
     */
    public final ArchiveConfiguration archiveConfiguration = new ArchiveConfiguration();
    public final XmlDataflowConfigurationProvider dataflowConfigurationProvider = new XmlDataflowConfigurationProvider();
    public final XmlProcessFlowConfigurationProvider processFlowConfigurationProvider = new XmlProcessFlowConfigurationProvider();
    /**
     * Registered in auditDBAccess's persister map under the one key that setPersisterName then
     * selects.
     */
    public final InMemoryAuditDBAccess auditPersister = new InMemoryAuditDBAccess();
    /**
     * Not initialized inline like the other fields, because its snapshot file lives under workDir,
     * which is known only inside the constructor.
     */
    public final InMemorySnapshotManager snapshotManager;

    public final HistoryTransactionManagerImpl historyTransactionManager = new HistoryTransactionManagerImpl();
    public final ReportTransactionManagerImpl reportTransactionManager = new ReportTransactionManagerImpl();
    public final ResourceBundleTransactionManagerImpl resourceBundleTransactionManager = new ResourceBundleTransactionManagerImpl();
    public final ProcessFlowTransactionManagerImpl processFlowTransactionManager = new ProcessFlowTransactionManagerImpl();
    public final JobTransactionManagerImpl jobTransactionManager = new JobTransactionManagerImpl();
    public final ServiceLoggingTransactionManagerImpl serviceLoggingTransactionManager = new ServiceLoggingTransactionManagerImpl();
    public final ArchiveTransactionManagerImpl archiveTransactionManager = new ArchiveTransactionManagerImpl();
    public final ArchiveTransactionHistory archiveTransactionHistory = new ArchiveTransactionHistory();
    /**
     * archiveRunner is handed archiveTransactionHistory, which in turn holds
     * archiveTransactionManager; this chain is the only link in this file from the runner that
     * main calls to the archive manager.
     */
    public final ArchiveRunner archiveRunner = new ArchiveRunner();
    public final IndexTransactionManagerImpl indexTransactionManager = new IndexTransactionManagerImpl();
    /**
     * Receives a strategy map in the constructor and is then handed to the history manager.
     */
    public final HistoryImporter historyImporter = new HistoryImporter();
    public final HistoryImporterStrategy18_2 importerStrategy18_2 = new HistoryImporterStrategy18_2();
    /**
     * Chooses among its available persisters by name and is initialized last in the constructor,
     * after that name is set.
     */
    public final SelectableAuditDBAccess auditDBAccess = new SelectableAuditDBAccess();

    /**
     * Wires and starts every manager; files go below the given working folder.
     */
    public TransactionCoreExample(File workDir) {
        this.workDir = workDir;
        // The snapshot file is index-snapshot.zip directly in workDir, and the snapshot manager is
        // built over the shared indexManager.
        snapshotManager = new InMemorySnapshotManager(indexManager, new File(workDir, "index-snapshot.zip"));
        // Archiving and purging are both on, retention is 30, output goes to workDir/archive, the
        // purge operation is ALL and the record cap is -1; main later lowers the retention to 0
        // before it runs the archive task.
        archiveConfiguration.setPurgeEnabled(true);
        archiveConfiguration.setArchiveEnabled(true);
        archiveConfiguration.setArchiveRetain(30);
        archiveConfiguration.setArchiveDirectory(new File(workDir, "archive").getPath());
        archiveConfiguration.setPurgeOperation(ArchiveConfiguration.DeleteOperation.ALL);
        archiveConfiguration.setMaxHistoryRecordCount(-1);

        // The 18.2 strategy is put together from six importers; only the job snapshot and process
        // flow snapshot importers need a collaborator, each getting the configuration provider of
        // its own kind.
        ExecutionHistoryImporter executionHistoryImporter = new ExecutionHistoryImporter();
        JobSnapshotImporter jobSnapshotImporter = new JobSnapshotImporter();
        jobSnapshotImporter.setDataflowConfigurationProvider(dataflowConfigurationProvider);
        ProcessFlowSnapshotImporter processFlowSnapshotImporter = new ProcessFlowSnapshotImporter();
        processFlowSnapshotImporter.setProcessFlowConfigurationProvider(processFlowConfigurationProvider);
        importerStrategy18_2.setIndexManager(indexManager);
        importerStrategy18_2.setExecutionHistoryImporter(executionHistoryImporter);
        importerStrategy18_2.setReportImporter(new ReportImporter());
        importerStrategy18_2.setJobSnapshotImporter(jobSnapshotImporter);
        importerStrategy18_2.setResourceBundleImporter(new ResourceBundleImporter());
        importerStrategy18_2.setProcessFlowSnapshotImporter(processFlowSnapshotImporter);
        importerStrategy18_2.setTransactionImporter(new TransactionImporter());
        // The importer receives its strategies keyed by string; here there is one key, "18.2",
        // mapped to importerStrategy18_2.
        Map<String, HistoryImporterStrategy> strategies = new HashMap<>();
        strategies.put("18.2", importerStrategy18_2);
        historyImporter.setImportStrategies(strategies);

        // The history manager takes the most collaborators: the shared index, sequencer, locks and
        // ACL, the file downloader, a tmp folder under workDir, the importer, the history settings
        // and the shared item map.
        historyTransactionManager.setIndexManager(indexManager);
        historyTransactionManager.setSequencerManager(sequencerManager);
        historyTransactionManager.setLockFactory(lockFactory);
        historyTransactionManager.setAclConfigurationProvider(aclConfigurationProvider);
        historyTransactionManager.setFileDownloader(fileDownloader);
        historyTransactionManager.setTempDir(new File(workDir, "tmp"));
        historyTransactionManager.setHistoryImporter(historyImporter);
        historyTransactionManager.setHistoryConfigurationProvider(historyConfigurationProvider);
        historyTransactionManager.setHistoryItemMap(historyItemMap);

        // The report and resource bundle managers need only the index, and resource bundles also
        // get workDir/resources as their folder.
        reportTransactionManager.setIndexManager(indexManager);
        resourceBundleTransactionManager.setIndexManager(indexManager);
        resourceBundleTransactionManager.setResourcesDir(new File(workDir, "resources").getPath());

        // The process flow manager holds the history manager, and the job manager below holds both
        // of them plus the report and resource bundle managers; field initialization has already
        // created all of them before this body runs.
        processFlowTransactionManager.setAclConfigurationProvider(aclConfigurationProvider);
        processFlowTransactionManager.setIndexManager(indexManager);
        processFlowTransactionManager.setHistoryTransactionManager(historyTransactionManager);

        jobTransactionManager.setIndexManager(indexManager);
        jobTransactionManager.setReportTransactionManager(reportTransactionManager);
        jobTransactionManager.setResourceBundleTransactionManager(resourceBundleTransactionManager);
        jobTransactionManager.setAclConfigurationProvider(aclConfigurationProvider);
        jobTransactionManager.setProcessFlowTransactionManager(processFlowTransactionManager);
        jobTransactionManager.setHistoryTransactionManager(historyTransactionManager);

        serviceLoggingTransactionManager.setIndexManager(indexManager);
        serviceLoggingTransactionManager.setLockFactory(lockFactory);

        // The archive manager reaches jobs and process flows through their managers, shares the
        // item map, sequencer and locks with the history manager, and gets its own purge lock and
        // a provider around archiveConfiguration.
        archiveTransactionManager.setIndexManager(indexManager);
        archiveTransactionManager.setHistoryItemMap(historyItemMap);
        archiveTransactionManager.setSequencerManager(sequencerManager);
        archiveTransactionManager.setLockFactory(lockFactory);
        archiveTransactionManager.setJobTransactionManager(jobTransactionManager);
        archiveTransactionManager.setProcessFlowTransactionProvider(processFlowTransactionManager);
        archiveTransactionManager.setArchiveConfigurationProvider(new InMemoryArchiveConfigurationProvider(archiveConfiguration));
        archiveTransactionManager.setPurgeLock(purgeLock);
        archiveTransactionManager.setAclConfigurationProvider(aclConfigurationProvider);
        archiveTransactionHistory.setArchiveTransactionManager(archiveTransactionManager);
        archiveRunner.setArchivable(archiveTransactionHistory);

        indexTransactionManager.setIndexSnapshotManager(snapshotManager);

        // The persister map has a single entry, and setPersisterName selects that same key, so
        // auditDBAccess is pointed at auditPersister.
        Map<String, AuditDBAccess> persisters = new HashMap<>();
        persisters.put("neo4j", auditPersister);
        auditDBAccess.setAvailablePersisters(persisters);
        auditDBAccess.setPersisterName("neo4j");

        // The start calls come after every setter above, so each manager starts with its
        // collaborators already set; history starts first, and the job manager starts after the
        // process flow, report and resource bundle managers it holds.
        historyTransactionManager.start();
        reportTransactionManager.start();
        resourceBundleTransactionManager.start();
        processFlowTransactionManager.start();
        jobTransactionManager.start();
        serviceLoggingTransactionManager.start();
        // Called only after setPersisterName, so the initialization sees the chosen persister.
        auditDBAccess.initialize();
    }

    /**
     * Creates a job, finishes it, registers a report on it, logs one service response, lists the
     * job and the service history, and runs the archive task, printing each result.
     */
    public static void main(String[] args) throws Exception {
        // The first argument names the working folder; without one, a new temp directory with the
        // prefix transaction-core is used.
        File workDir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("transaction-core").toFile();
        TransactionCoreExample host = new TransactionCoreExample(workDir);

        // A minimal dataflow, a flow named CustomerLookup with one stage named Reader, is parsed
        // from its UTF-8 bytes; "job-1" is the job id that every later job call passes.
        String xml = "<dataflow name=\"CustomerLookup\"><stage name=\"Reader\"/></dataflow>";
        int number = host.jobTransactionManager.createJob("job-1", "agent-1",
                host.dataflowConfigurationProvider.parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8)));
        System.out.println("Created job number: " + number);

        // Progress and status go to the same job id; the status call returns the updated
        // JobStatus, whose state and processed count are printed.
        host.jobTransactionManager.updateJobProgress("job-1", 8, 1, 1);
        JobStatus job = host.jobTransactionManager.updateJobStatus("job-1", JobProcessState.SUCCEEDED,
                Collections.singletonList("Finished by the example"));
        System.out.println("Job state: " + job.getStatus() + ", records processed: " + job.getRecordsProcessed());

        // The registration carries the owner, name, format, completion time and body bytes; the
        // configuration built beside it turns on report archiving into workDir/reports.
        ReportRegistration registration = new ReportRegistration();
        registration.setOwner("admin");
        registration.setName("Summary");
        registration.setOutputFormat("pdf");
        registration.setCompleted(new Date());
        registration.setReportBytes("report body".getBytes(StandardCharsets.UTF_8));
        ReportConfiguration reportConfiguration = new ReportConfiguration();
        reportConfiguration.setArchiveReport(true);
        reportConfiguration.setArchiveOutputFilenameTemplateBitmask(2);
        reportConfiguration.setArchivePath(new File(workDir, "reports").getPath());
        // The report is registered through the job manager and then listed by job id through the
        // report manager.
        host.jobTransactionManager.registerJobReport("job-1", new JobReport(registration, reportConfiguration));
        host.reportTransactionManager.listReports("job-1").forEach(r ->
                System.out.println("Report: " + r.getName() + "." + r.getOutputFormat() + " (" + r.getId() + ")"));

        // The response list holds succeeded twice and failed once, so the logged event carries
        // three records: two with Status S and one with F, all ProcessedBy Geocoder.
        DataMap succeeded = new DataMap();
        succeeded.put("Status", "S");
        succeeded.put("ProcessedBy", "Geocoder");
        DataMap failed = new DataMap();
        failed.put("Status", "F");
        failed.put("ProcessedBy", "Geocoder");
        Map<String, String> context = new HashMap<>();
        context.put("account.id", "acme");
        // The event pairs the Geocode request and its context with the response; the loop below
        // then prints the service history for today.
        host.serviceLoggingTransactionManager.handleEvent(new LogEvent(new ServiceRequest("Geocode", context),
                new ServiceResponse(Arrays.asList(succeeded, succeeded, failed))));
        // The same Date serves as both bounds of the listing.
        Date today = new Date();
        // Entries are iterated as Object and each is cast to ServiceHistory, so an entry of any
        // other type would throw ClassCastException.
        for (Object history : host.serviceLoggingTransactionManager.listServiceHistory(today, today)) {
            ServiceHistory h = (ServiceHistory) history;
            System.out.println("Service " + h.getService() + " for " + h.getAccountId() + ": success "
                    + h.getSuccessCount() + ", failure " + h.getFailureCount() + ", error " + h.getErrorCount());
        }

        // One search, every document with type job, serves both this listing and the count after
        // the archive run, so the two outputs refer to the same set of jobs.
        Search jobs = new Search(QueryBuilder.builder().match("type", "job").build());
        for (JobStatus listed : host.jobTransactionManager.listJobs(jobs, true)) {
            System.out.println("Listed job " + listed.getNum() + " " + listed.getName() + ": " + listed.getStatus()
                    + ", reports " + listed.getReports().size());
        }

        // Retention drops from 30 to 0 on the same object the archive provider was built around,
        // just before the task runs.
        host.archiveConfiguration.setArchiveRetain(0);
        host.archiveRunner.runTask();
        // The status and the remaining job count are read after runTask returns.
        System.out.println("Archive run: status " + host.archiveTransactionManager.getArchiveStatus()
                + ", jobs left " + host.jobTransactionManager.getTotal(jobs));
        // Only files ending in .zip in workDir/archive are listed; listFiles returns null when
        // that folder is missing or unreadable, which the loop below turns into an empty array.
        File[] zips = new File(workDir, "archive").listFiles((dir, name) -> name.endsWith(".zip"));
        for (File zip : zips == null ? new File[0] : zips) {
            System.out.println("Archive written: " + zip.getName() + " (" + zip.length() + " bytes)");
        }
    }
}
