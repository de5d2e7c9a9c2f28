package com.pb.spectrum.platform.server.transaction.api.processflow;

import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.Field;
import com.pb.spectrum.api.persistence.index.Id;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

/**
 * The process flow definition a run started with, kept under the run's process id.
 */
@Document(indexName = "platform_processflow_snapshot")
public class ProcessFlowSnapshot {

    @Id
    private String id;

    /**
     * Stored as one object field, not as separate searchable fields.
     */
    @Field(type = "object")
    private ProcessFlowVersionDefinition processFlow;

    public ProcessFlowSnapshot() {
    }

    public ProcessFlowSnapshot(String id, ProcessFlowVersionDefinition processFlow) {
        this.id = id;
        this.processFlow = processFlow;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ProcessFlowVersionDefinition getProcessFlow() {
        return processFlow;
    }

    public void setProcessFlow(ProcessFlowVersionDefinition processFlow) {
        this.processFlow = processFlow;
    }
}
