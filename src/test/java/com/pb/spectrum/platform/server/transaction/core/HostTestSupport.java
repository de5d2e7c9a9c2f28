package com.pb.spectrum.platform.server.transaction.core;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import example.TransactionCoreExample;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gives each test the managers as the example host wires and starts them, working in a new
 * temporary folder.
 */
public abstract class HostTestSupport {

    @TempDir
    protected File workDir;

    protected TransactionCoreExample host;

    @BeforeEach
    void wireHost() {
        host = new TransactionCoreExample(workDir);
    }

    /**
     * Parses a one-stage dataflow of the given name through the host's dataflow parser.
     */
    protected DataflowVersionDefinition dataflow(String name) throws Exception {
        String xml = "<dataflow name=\"" + name + "\"><stage name=\"Reader\"/></dataflow>";
        return host.dataflowConfigurationProvider.parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a job of the named dataflow on agent runtime "agent-1" and returns its number.
     */
    protected int createJob(String jobId, String dataflowName) throws Exception {
        return host.jobTransactionManager.createJob(jobId, "agent-1", dataflow(dataflowName));
    }
}
