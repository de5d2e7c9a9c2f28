// Stand-in for the platform's dataflow configuration error.
package com.pb.spectrum.platform.server.config.api.dataflow;

/**
 * Thrown when a dataflow definition cannot be read.
 */
public class DataflowConfigurationException extends Exception {
    public DataflowConfigurationException(String message) {
        super(message);
    }

    public DataflowConfigurationException(Throwable cause) {
        super(cause);
    }
}
