// Stand-in for the platform's dataflow configuration service interface.
package com.pb.spectrum.platform.server.config.api.dataflow;

/**
 * Reads dataflow definitions.
 */
public interface DataflowConfigurationProvider {
    /**
     * Reads a dataflow definition from its XML bytes.
     */
    DataflowVersionDefinition parseDataflowXML(byte[] xml) throws DataflowConfigurationException;
}
