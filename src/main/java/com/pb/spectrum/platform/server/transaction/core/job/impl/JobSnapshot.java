package com.pb.spectrum.platform.server.transaction.core.job.impl;

import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.Field;
import com.pb.spectrum.api.persistence.index.Id;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import javax.xml.bind.annotation.XmlType;

/**
 * Snapshot of the dataflow associated with a job.
 */
@XmlType(name = "JobSnapshot")
@Document(indexName = "platform_job_snapshot", shards = 10)
public class JobSnapshot {
    /**
     * The job id doubles as the index document id; getJobSnapshot and the delete paths find and
     * remove snapshots by job id alone.
     */
    @Id
    private String id;

    /**
     * The whole dataflow definition is stored as one object field named "dataflow", not as
     * separate searchable fields.
     */
    @Property(name = "dataflow")
    @Field(type = "object")
    private DataflowVersionDefinition dataflow;

    /**
     * Default constructor for a JobSnapshot.
     */
    public JobSnapshot() {
    }

    /**
     * Constructs a JobSnapshot with the given job id and dataflow definition.
     * @param jobId
     * @param dataflow
     * @throws Exception
     */
    public JobSnapshot(String jobId, DataflowVersionDefinition dataflow) throws Exception {
        // No checks here; a null id or dataflow is stored as given.
        this.id = jobId;
        this.dataflow = dataflow;
    }

    /**
     * Return the id.
     * @return id - the job id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id.
     * @param id - the job id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Return the dataflow definition.
     * @return dataflow
     */
    public DataflowVersionDefinition getDataflow() {
        return dataflow;
    }

    /**
     * Sets the dataflow definition.
     * @param dataflow
     */
    public void setDataflow(DataflowVersionDefinition dataflow) {
        this.dataflow = dataflow;
    }
}
