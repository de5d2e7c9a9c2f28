// Stand-in for the platform runtime's dataflow statistics.
package com.pb.spectrum.platform.server.runtime.api.dataflow.statistics;

/**
 * Figures of a dataflow run: its name and the records it processed.
 */
public class DataflowStatistics {
    private final String dataflowName;
    private final long recordCount;

    public DataflowStatistics(String dataflowName, long recordCount) {
        this.dataflowName = dataflowName;
        this.recordCount = recordCount;
    }

    @Override
    public String toString() {
        return "DataflowStatistics[dataflow=" + dataflowName + ", records=" + recordCount + "]";
    }
}
