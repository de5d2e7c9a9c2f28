// Stand-in for the platform's process flow definition.
package com.pb.spectrum.platform.server.config.api.processflow;

/**
 * One version of a process flow: its name and its XML text.
 */
public class ProcessFlowVersionDefinition {
    private String name;
    private String xml;

    public ProcessFlowVersionDefinition() {
    }

    public ProcessFlowVersionDefinition(String name, String xml) {
        this.name = name;
        this.xml = xml;
    }

    public String getName() {
        return name;
    }
}
