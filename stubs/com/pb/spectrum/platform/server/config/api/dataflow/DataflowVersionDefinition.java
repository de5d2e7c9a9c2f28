// Stand-in for the platform's dataflow definition.
package com.pb.spectrum.platform.server.config.api.dataflow;

/**
 * One version of a dataflow: its name and its XML text.
 */
public class DataflowVersionDefinition {
    private String name;
    private String xml;

    public DataflowVersionDefinition() {
    }

    public DataflowVersionDefinition(String name, String xml) {
        this.name = name;
        this.xml = xml;
    }

    public String getName() {
        return name;
    }
}
