// Stand-in for the platform's process flow configuration service interface.
package com.pb.spectrum.platform.server.config.api.processflow;

/**
 * Reads process flow definitions.
 */
public interface ProcessFlowConfigurationProvider {
    /**
     * Reads a process flow definition from its XML bytes.
     */
    ProcessFlowVersionDefinition parseDataflowXML(byte[] xml) throws ProcessFlowConfigurationException;
}
