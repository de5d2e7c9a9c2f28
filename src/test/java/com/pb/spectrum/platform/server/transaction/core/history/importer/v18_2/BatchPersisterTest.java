package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.api.persistence.index.InMemoryIndexManager;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class BatchPersisterTest {

    /** A batch that the index fails to write on a pool thread fails the close. */
    @Test
    void failedBatchWriteFailsClose() {
        // No index is registered, so the write throws.
        BatchPersister<ExecutionHistoryItem> persister = new BatchPersister<>(new InMemoryIndexManager(), false, 500);
        persister.persist(new ExecutionHistoryItem());
        IOException e = assertThrows(IOException.class, persister::close);
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }
}
