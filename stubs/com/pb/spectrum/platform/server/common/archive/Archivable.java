// Stand-in for the platform's archiving hook interface.
package com.pb.spectrum.platform.server.common.archive;

/**
 * Something the platform's scheduled archive task can run.
 */
public interface Archivable {
    void archive() throws Exception;
}
