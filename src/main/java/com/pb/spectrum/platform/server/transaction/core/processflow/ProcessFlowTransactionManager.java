package com.pb.spectrum.platform.server.transaction.core.processflow;

import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

/**
 * Defines services for managing process flow transaction
 */
public interface ProcessFlowTransactionManager extends ProcessFlowTransactionProvider {
	/**
	 * Removes ActivityStatus for {@code statusUseCase} from the {@code processId}.
	 *
	 * @param processId
	 *            process flow Id
	 * @param statusUseCase
	 *            use case of activity status
	 * @throws ProcessFlowTransactionException
	 *             when error occurs
	 */
	void removeJobActivityStatus(String processId, String statusUseCase) throws ProcessFlowTransactionException;
}
