/*
 * Removes aged and surplus process-flow and job execution-history items from the search index,
 * optionally exporting each removed batch to XLS reports and zipping them. purge() takes a
 * distributed lock, computes a cutoff from the retention setting and sets the run folder, then
 * calls purgeHistory, which runs age-based passes and then count-based passes. Each pass loops
 * over a batch method that searches, converts, archives and removes up to batchSize items, until a
 * pass removes nothing. The run folder in directory is state written by purge() and read by both
 * report writers, so batches must run inside purge(). archive(), reached through
 * ArchiveTransactionHistory, starts a purge only when purging is enabled and this instance is
 * idle.
 */
package com.pb.spectrum.platform.server.transaction.core.archive.impl;

import com.g1.cdq.util.FileUtil;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.Timespan;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Query;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Range;
import com.pb.spectrum.api.persistence.index.search.RangeBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedLock;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedMap;
import com.pb.spectrum.platform.server.common.persistence.sequencer.SequencerManager;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfigurationProvider;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;
import com.pb.spectrum.platform.server.transaction.core.archive.ArchiveTransactionManager;
import com.pb.spectrum.platform.server.transaction.core.job.JobTransactionManager;
import com.pb.spectrum.platform.server.transaction.persist.common.archive.TransactionHistoryExporter;
import com.pb.spectrum.platform.server.transaction.persist.common.archive.TransactionHistoryItem;
import com.pb.spectrum.platform.server.transaction.persist.common.archive.TransactionHistoryItemChild;
import com.pb.spectrum.platform.server.transaction.persist.common.history.HistoryItemUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exposed over JMX, so the status can be read and a purge started from a management console as
 * well as through archive().
 */
@ManagedResource(objectName="com.pb.spectrum.platform.transaction:manager=ArchiveTransactionManager", description="Archive Transaction Manager")
public class ArchiveTransactionManagerImpl implements ArchiveTransactionManager {
    
    private static final Log log= LogFactory.getLog(ArchiveTransactionManagerImpl.class);
    
    private static final String RUNNING = "Running";
    
    private static final String WAITING = "Waiting";
    
    private static final String PROCESSFLOW_TYPE = "processflow";
    
    private static final String JOB_TYPE = "job";
    
    private IndexManager indexManager;
    
    private SequencerManager sequencerManager;
    
    private LockFactory lockFactory;
    
    private AclConfigurationProvider aclConfigurationProvider; 
    
    private DistributedMap<String, String> historyItemMap;
    
    private EntityManager entityManager;
    
    private ArchiveConfigurationProvider archiveConfigurationProvider;
    
    private JobTransactionManager jobTransactionManager;
    
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    
    /**
     * Per-instance flag that is not shared through purgeLock; it reads RUNNING only while purge()
     * holds the lock, and archive() uses it to skip a run while this instance is already purging.
     */
    private String archiveStatus = WAITING;
    
    /**
     * Upper bound on the items fetched, archived and removed per batch; count-based trimming
     * lowers the per-pass size below it when the remaining excess is smaller.
     */
    private int batchSize = 2000;
    
    /**
     * Run folder for the current purge, assigned in purge() before any batch runs; both report
     * writers write into it, so it must be set before archiveJobStatus or archiveProcessFlowStatus
     * is called.
     */
    private String directory;
    
    /**
     * Distributed lock that serialises purge runs; purge() blocks on it and releases it in its
     * finally block, even when purging fails.
     */
    private DistributedLock purgeLock;
    
    private static final String REQUEST_DATE_FIELD = "key.requestDate";
    
    public void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }
    
    public void setHistoryItemMap(DistributedMap<String, String> historyItemMap) {
        this.historyItemMap = historyItemMap;
    }
    
    public void setSequencerManager(SequencerManager sequencerManager) {
        this.sequencerManager = sequencerManager;
    }

    public void setLockFactory(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }
    
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
    
    public void setJobTransactionManager(JobTransactionManager jobTransactionManager) {
        this.jobTransactionManager = jobTransactionManager;
    }

    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }

    public void setArchiveConfigurationProvider(ArchiveConfigurationProvider archiveConfigurationProvider) {
        this.archiveConfigurationProvider = archiveConfigurationProvider;
    }

    public void setPurgeLock(DistributedLock purgeLock) {
        this.purgeLock=purgeLock;
    }
    
    /**
     * Reads this instance's flag only, so a purge run by another instance of this class does not
     * show here.
     */
    @ManagedAttribute(description="Current Transaction Archive Status")
    public String getArchiveStatus() {
        return archiveStatus;
    }

    public void setAclConfigurationProvider(AclConfigurationProvider provider) {
        this.aclConfigurationProvider=provider;
    }

    /**
     * Skips the run when purging is disabled or this instance is already purging; a caller that
     * passes the check still waits on purgeLock inside purge().
     */
    @Override
    public void archive() throws Exception {  
        ArchiveConfiguration archiveConfiguration = archiveConfigurationProvider.getArchiveConfiguration();
        if(archiveConfiguration.isPurgeEnabled() && this.archiveStatus.equals(WAITING)) {
            purge();
        }   
    }
    
    /**
     * Unlike archive(), this checks neither the purge-enabled flag nor archiveStatus, so a JMX
     * call purges whenever the lock can be taken.
     */
    @ManagedOperation(description="Run Transactions History Purge/Archive")
    @Audit(module="Platform", level=AuditLogger.Level.INFO, event="Create", exceptionConvertsToError=true, objectId="Purge", objectType="ArchiveTransaction")
    public void purge() throws Exception {
        ArchiveConfiguration archiveConfiguration = archiveConfigurationProvider.getArchiveConfiguration();
        
        // The lock is taken before the try, so a failure to lock leaves archiveStatus unchanged
        // and never reaches the unlock.
        purgeLock.lock();
        this.archiveStatus = RUNNING;
        try {
            Date startDate = new Date();
            // The cutoff is the current time minus a timespan built from the retain setting; items
            // whose started value is at or before this instant are aged out.
            startDate = startDate.minus(new Timespan(archiveConfiguration.getArchiveRetain(), 0, 0, 0.0));
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat dfDirectory = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            // This formatted cutoff is used only in the log line; the passes themselves work on
            // the millisecond value.
            String date = df.format(new java.util.Date(startDate.getTimeInMilliSeconds()));
            // The run folder is named from the time the purge starts, not from the cutoff, in
            // yyyy_MM_dd_HH_mm_ss form under the configured archive directory.
            this.directory= archiveConfiguration.getArchiveDirectory()+File.separator+dfDirectory.format(new java.util.Date());
            log.info("Purge/archive execution history on or before: " + date);
            long start = System.currentTimeMillis();
            // A failure in purgeHistory is thrown on, so the folder of a partial purge is neither
            // zipped nor deleted.
            purgeHistory(startDate.getTimeInMilliSeconds(), archiveConfiguration);
            // Zipping happens only after every pass has succeeded; the zip is the folder path plus
            // .zip, and the folder is then deleted so that only the zip remains.
            if(archiveConfiguration.isArchiveEnabled()) {
                String zipFileName=this.directory+".zip";
                TransactionHistoryExporter.zipDir(zipFileName,this.directory);
                FileUtil.deleteDirectory(new File(this.directory));
            }
            long total = (System.currentTimeMillis() - start) / 1000;
            log.info("Purged execution history (" + total + "s)");
        } finally {
            // The status is reset before unlocking, so archive() can start again on this instance
            // once the lock is free.
            this.archiveStatus = WAITING;
            purgeLock.unlock();
            
        }
    }

    /**
     * Age-based removal runs first for process flows, then jobs; count-based trimming follows. Any
     * exception stops the remaining steps, is logged and is thrown on.
     */
    private void purgeHistory(Long date, ArchiveConfiguration archiveConfiguration) throws Exception {
       try { 
            purgeProcessFlows(date, archiveConfiguration);
            purgeJobs(date, archiveConfiguration);
            // Count-based trimming runs after age-based removal, so the counts it compares against
            // the maximum already exclude the aged-out items.
            purgeFlows(PROCESSFLOW_TYPE, archiveConfiguration);
            purgeFlows(JOB_TYPE, archiveConfiguration);
            
        } catch (JobTransactionException e) {
            log.error("Error to purge Job Transaction history " + e.getMessage(), e);
            throw e;
        } catch (ProcessFlowTransactionException e) {
            log.error("Error to purge Process Flow Transaction history " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error("Error to purge transaction history " + e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Filters process-flow items started at or before the cutoff; one Search is reused for every
     * pass because removed items no longer match, so each new search returns the next batch.
     */
    private void purgeProcessFlows(Long date, ArchiveConfiguration archiveConfiguration) throws ProcessFlowTransactionException, HistoryTransactionException {
        Query query = QueryBuilder.builder().bool().filter(
              QueryBuilder.builder().match("type", PROCESSFLOW_TYPE).build(),
              QueryBuilder.builder().range("started", getRange(date)).build()
            ).build();
        Search search = new Search(query);
        search.setSize(batchSize); 
        int bulkIndexed = 0;
        int result;
        // Example with batchSize 2000 and 4500 matching items: passes remove 2000, 2000 and 500,
        // then a fourth pass finds nothing and returns 0, which ends the loop. A pass whose
        // removeBulk reports 0 also ends it.
        do {
            result=purgeProcessFlowsBatch(search, archiveConfiguration);
            if(archiveConfiguration.getPurgeOperation() != ArchiveConfiguration.DeleteOperation.ALL && result>0)
                bulkIndexed +=result;
        }
        while(result>0);
    }
    
    /**
     * Trims one flow type down to the configured maximum record count, recounting on every pass so
     * that the batch size follows the remaining excess.
     */
    private void purgeFlows(String flowType, ArchiveConfiguration archiveConfiguration)throws ProcessFlowTransactionException, JobTransactionException, HistoryTransactionException {
      //Check that there are items > maxHistoryRecordCount.
        Query query = QueryBuilder.builder().match("type", flowType).build();
        Search search = new Search(query);
        search.setSize(batchSize); 
        int bulkIndexed = 0;
        int result=0;
        do {
            // The count comes from listHistoryItems, so it includes only items whose names pass
            // the ACL check.
            long recordCount=getExecutionHistoryRecordNumber(flowType);
            int maxHistoryRecordCount = archiveConfiguration.getMaxHistoryRecordCount();
            // A negative maximum turns this trimming off; zero removes every item of the type. A
            // pass removes at most the excess, in the index's order.
            if(maxHistoryRecordCount >= 0 && recordCount>maxHistoryRecordCount) {
                // Example with a maximum of 10000 and 13500 items: the first pass size is
                // min(2000, 3500) = 2000, leaving 11500; the second is 1500, leaving 10000; the
                // recount is no longer above the maximum and the loop breaks. The size is set on
                // the same Search that the batch method both lists and removes with.
                search.setSize((int) Math.min(batchSize, recordCount - maxHistoryRecordCount));
                // Process-flow items go through the process-flow batch and any other type through
                // the job batch, which decides which report they are archived to.
                if (PROCESSFLOW_TYPE.equals(flowType))
                    result=purgeProcessFlowsBatch(search, archiveConfiguration);
                else
                    result=purgeJobsBatch(search, archiveConfiguration);
                if(archiveConfiguration.getPurgeOperation() != ArchiveConfiguration.DeleteOperation.ALL && result>0)
                    bulkIndexed +=result;
            } else
                break;
        }
        while(result>0);
    }
    
    /**
     * Items are listed and archived before removeBulk, because they cannot be read once removed
     * and a failed archive must leave them in the index. The archive receives the same raw search
     * that removeBulk acts on.
     */
    protected int purgeProcessFlowsBatch(Search search, ArchiveConfiguration archiveConfiguration) throws ProcessFlowTransactionException, HistoryTransactionException {
        // Each index item is converted to a ProcessFlowStatus, whose activities later become the
        // children of its report row.
        List<ExecutionHistoryItem> listItems = indexManager.search(ExecutionHistoryItem.class, search);
        if(listItems.isEmpty())return 0;
        List<ProcessFlowStatus> list= new ArrayList<ProcessFlowStatus>();
        listItems.forEach(i -> list.add(HistoryItemUtils.convertToProcessFlow(i)));
        if(archiveConfiguration.isArchiveEnabled())
            archiveProcessFlowStatus(list);
        // Removal reuses the search rather than the listed items; the count it returns is what
        // drives the callers' loops.
        int result=indexManager.removeBulk(ExecutionHistoryItem.class, search, false);
        list.clear();
        return result;
    }
    
    /**
     * Same age-based loop as purgeProcessFlows, but for job items, with each batch archived
     * through archiveJobStatus.
     */
    private void purgeJobs(Long date, ArchiveConfiguration archiveConfiguration) throws JobTransactionException, HistoryTransactionException {
        Query query = QueryBuilder.builder().bool().filter(
              QueryBuilder.builder().match("type", JOB_TYPE).build(),
              QueryBuilder.builder().range("started", getRange(date)).build()
            ).build();
        Search search = new Search(query);
        search.setSize(batchSize); 
        int bulkIndexed = 0;
        int result;
        do {
            result=purgeJobsBatch(search, archiveConfiguration);
            if(archiveConfiguration.getPurgeOperation() != ArchiveConfiguration.DeleteOperation.ALL && result>0) 
                bulkIndexed +=result;
         }
        while(result>0);
    }
    
    /**
     * Follows the same steps as purgeProcessFlowsBatch for jobs: list, convert, archive when
     * enabled, then remove with the same search. An empty listing returns 0 without calling
     * removeBulk.
     */
    @Transactional
    protected int purgeJobsBatch(Search search, ArchiveConfiguration archiveConfiguration) throws JobTransactionException, HistoryTransactionException {
        List<ExecutionHistoryItem> listItems = indexManager.search(ExecutionHistoryItem.class, search);
        if(listItems.isEmpty())return 0;
        List<JobStatus> list = new ArrayList<JobStatus>();
        listItems.forEach(i -> list.add(HistoryItemUtils.convertToJob(i)));
        if(archiveConfiguration.isArchiveEnabled())
            archiveJobStatus(list);
        int result = indexManager.removeBulk(ExecutionHistoryItem.class, search, false);
        list.clear();
        return result;
    }
    
    /**
     * Writes one "Job" report into the run folder for each batch. Any failure becomes
     * JobTransactionException, and the batch stays in the index.
     */
    private void archiveJobStatus(List<JobStatus> list) throws JobTransactionException {
        try {
            List<TransactionHistoryItem> listTransactionHistoryItems = new ArrayList<TransactionHistoryItem>();
            for (JobStatus status : list) {
                // Job rows take their record counters from the status, use the number of its
                // reports as the last value, and always carry the job type.
                listTransactionHistoryItems.add(new TransactionHistoryItem(status.getId(),
                                                    status.getNum(),
                                                    status.getName(),
                                                    status.getUser(),
                                                    JOB_TYPE,
                                                    status.getStarted(),
                                                    status.getFinished(),
                                                    status.getStatus(),
                                                    status.getRecordsProcessed(),
                                                    status.getRecordsSucceeded(),
                                                    status.getRecordsFailed(),
                                                    status.getRecordsMalformed(), 
                                                    status.getComments(), status.getReports().size()));
            }
            
            // A new exporter is created for each batch, always pointing at the run folder that
            // purge() set.
            TransactionHistoryExporter exporter= new TransactionHistoryExporter(this.directory);
            exporter.createReportXLS(listTransactionHistoryItems, "Job");
            return;
        } catch (Exception e) {
            throw new JobTransactionException(e);
        }
    }

    /**
     * Writes one "ProcessFlow" report for each batch. Any failure becomes
     * ProcessFlowTransactionException before the batch is removed.
     */
    private void archiveProcessFlowStatus(List<ProcessFlowStatus> list) throws ProcessFlowTransactionException{
        try {
            List<TransactionHistoryItem> listTransactionHistoryItems = new ArrayList<TransactionHistoryItem>();
            for (ProcessFlowStatus status : list) {
                // Process-flow rows use the flow id for both the id and the name columns, take
                // started-by as the user, and set all four record counters and the report count to
                // zero.
                TransactionHistoryItem item= new TransactionHistoryItem(status.getProcessFlowId(),
                        status.getProcessNum(),status.getProcessFlowId(), 
                        status.getStartedBy(),
                        PROCESSFLOW_TYPE,
                        status.getStarted(),
                        status.getFinished(),
                        status.getState(), 
                        0l,0l,0l,0l,
                        status.getComments(),0);
                
                // Children are attached only when the flow has at least one activity; each
                // activity gives one child with its label, state, return code, times and comment.
                if(status.getActivitiesStatus().size()>0) {
                    List<TransactionHistoryItemChild> listChildren = new ArrayList<TransactionHistoryItemChild>();
                    for (ActivityStatus activityStatus : status.getActivitiesStatus()) {
                        listChildren.add(new TransactionHistoryItemChild(activityStatus.getLabel(),
                                activityStatus.getState(),
                                activityStatus.getReturnCode(),
                                activityStatus.getStarted(),
                                activityStatus.getFinished(),
                                activityStatus.getComment()));
                    }
                    item.setChildren(listChildren);
                }
                listTransactionHistoryItems.add(item);
            }
            TransactionHistoryExporter exporter= new TransactionHistoryExporter(this.directory);
            exporter.createReportXLS(listTransactionHistoryItems, "ProcessFlow");
            return;
        } catch (Exception e) {
            throw new ProcessFlowTransactionException(e);
        }
    }
    
    /**
     * Counts a type's items by listing them all through the ACL-filtered listing, so the result
     * counts permitted items rather than raw index hits.
     */
    private long getExecutionHistoryRecordNumber(String flowType) throws HistoryTransactionException {
        Query query = QueryBuilder.builder().match("type", flowType).build();
        Search search = new Search(query);
        List<ExecutionHistoryItem> list =listHistoryItems(search);
        return list.size();
    }
    
    /**
     * Returns only the items whose name the ACL provider permits; any failure in the search or the
     * ACL lookup is wrapped in HistoryTransactionException.
     */
    public List<ExecutionHistoryItem> listHistoryItems(Search search) throws HistoryTransactionException {
        try {
            List<ExecutionHistoryItem> historyItems = indexManager.search(ExecutionHistoryItem.class, search);
    
            Set<AclConfigurationProvider.Check> checks = new LinkedHashSet<>();
    
            historyItems.forEach(it -> {
                // Any type other than the job value is treated as a process flow when choosing the
                // ACL entity types.
                boolean isJob = FlowType.JOB.getValue().equals(it.getType());
                String aclType = isJob ? "Platform.Job" : "Platform.ProcessFlow";
                String aclStatusType = isJob ? "Platform.Job Status" : "Platform.ProcessFlow Status";
    
                // Each item adds two checks, EXECUTE on the flow entity and READ on its status
                // entity; the provider decides how these combine into the permitted set.
                checks.add(new AclConfigurationProvider.Check(it.getName(),aclType,SpectrumPermission.EXECUTE.getMask()));
    
                checks.add(new AclConfigurationProvider.Check(it.getName(),aclStatusType,SpectrumPermission.READ.getMask()));
            });
            
            Set<String> permittedEntities = aclConfigurationProvider.getPermittedEntities(checks);
            // Filtering is by name only, so every item that shares a permitted name is kept; an
            // empty search result yields an empty list whatever the provider returns.
            return historyItems.stream().filter(it -> permittedEntities.contains(it.getName())).collect(Collectors.toList());
        }
        catch(Exception e) {
            throw new HistoryTransactionException(e);
        }
    }
    
    /**
     * Gives an inclusive upper bound on the started field and no lower bound, which produces the
     * on-or-before match that the purge log reports.
     */
    private Range getRange(Long toDate) {
        return RangeBuilder.builder().lte(toDate).build();
    }

}
