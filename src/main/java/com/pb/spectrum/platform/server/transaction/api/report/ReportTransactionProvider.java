package com.pb.spectrum.platform.server.transaction.api.report;

/**
 * Report services offered to other modules. This module calls no member through it; the report
 * manager's own operations are declared by the interface that extends it.
 */
public interface ReportTransactionProvider {
}
