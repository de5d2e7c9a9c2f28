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

    public void setName(String name) {
        this.name = name;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
