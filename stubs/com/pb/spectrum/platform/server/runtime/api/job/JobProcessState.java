// Stand-in for the platform runtime's job states.
package com.pb.spectrum.platform.server.runtime.api.job;

/**
 * The states a running job reports.
 */
public enum JobProcessState {
    READY,
    RUNNING,
    REPORTING,
    PAUSED,
    SUCCEEDED,
    FAILED,
    STOPPED
}
