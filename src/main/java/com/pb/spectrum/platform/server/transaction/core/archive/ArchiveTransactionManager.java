/*
 * Names the server-side archive manager type; it adds nothing to the publisher contract it
 * extends.
 */
package com.pb.spectrum.platform.server.transaction.core.archive;

import com.pb.spectrum.platform.server.transaction.api.archive.ArchiveTransactionPublisher;

public interface ArchiveTransactionManager extends ArchiveTransactionPublisher {

}
