// Stand-in for the platform's process flow configuration error.
package com.pb.spectrum.platform.server.config.api.processflow;

/**
 * Thrown when a process flow definition cannot be read.
 */
public class ProcessFlowConfigurationException extends Exception {
    public ProcessFlowConfigurationException(String message) {
        super(message);
    }

    public ProcessFlowConfigurationException(Throwable cause) {
        super(cause);
    }
}
