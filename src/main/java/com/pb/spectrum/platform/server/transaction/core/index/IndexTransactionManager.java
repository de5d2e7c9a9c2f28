/*
 * Declares no members of its own and only extends IndexTransactionProvider.
 */
package com.pb.spectrum.platform.server.transaction.core.index;

import com.pb.spectrum.platform.server.transaction.api.index.IndexTransactionProvider;

public interface IndexTransactionManager extends IndexTransactionProvider {

}
