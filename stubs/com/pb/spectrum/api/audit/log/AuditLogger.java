// Stand-in for the platform's audit API: the audit logger and its levels.
package com.pb.spectrum.api.audit.log;

/**
 * The platform's audit logger; the module uses only its levels.
 */
public interface AuditLogger {

    /** Severity of an audit entry. */
    enum Level { DEBUG, INFO, WARN, ERROR }
}
