package com.pb.spectrum.platform.server.transaction.core.history.importer.v18_2;

import com.pb.spectrum.api.persistence.index.IndexManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that persists documents in batches using multiple threads to write data
 * 
 * @param <T> The type of document to write
 */
public class BatchPersister<T> implements Closeable {

    /** The IndexManager used for writing data */
    private IndexManager indexManager;

    /** The records to write out */
    private List<T> items = new ArrayList<>();

    /** A flag specifying whether or not fsync is used */
    private boolean sync;

    /** The batch size */
    private int batchSize;

    /** Counter that keeps track of the number of processed records */
    private long count;

    /** Executor used for asynchronous writes */
    private ExecutorService executor;

    /** The submitted batches, checked for failures on close */
    private List<Future<?>> batches = new ArrayList<>();

    /**
     * Package level constructor using a default number of threads
     * 
     * @param indexManager The IndexManager to write with
     * @param sync A flag specifying whether or not fsync is used
     * @param batchSize The batch size
     */
    BatchPersister(IndexManager indexManager, boolean sync, int batchSize) {
        // Defaults to five writer threads.
        this(indexManager, sync, batchSize, 5);
    }

    /**
     * Package level constructor
     * 
     * @param indexManager The IndexManager to write with
     * @param sync A flag specifying whether or not fsync is used
     * @param batchSize The batch size
     * @param threads The number of threads
     */
    BatchPersister(IndexManager indexManager, boolean sync, int batchSize, int threads) {
        this.indexManager = indexManager;
        this.sync = sync;
        this.batchSize = batchSize;
        // The thread count is the pool's parallelism level and must be positive, or the pool
        // constructor throws IllegalArgumentException.
        this.executor = Executors.newWorkStealingPool(threads);
    }

    /**
     * Persist the specified records
     * 
     * @param item The record to persist
     */
    void persist(T item) {
        items.add(item);
        // Counts every item handed in, including items whose batch has not been written yet.
        count++;
        // With a batch size of 500, the 500th item triggers a submit. A batch size of zero or less
        // submits every item on its own.
        if (items.size() >= batchSize) {
            persist();
        }
    }

    /**
     * Get the number of items that have been processed
     * 
     * @return The number of items that have been processed
     */
    public long getCount() {
        return count;
    }

    @Override
    public void close() throws IOException {
        // Submits the trailing partial batch, for example the last 20 of 1,020 items with a batch
        // size of 500, then waits until every submitted batch is written. A failed batch fails
        // the close.
        persist();
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            for (Future<?> batch : batches) {
                batch.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while writing batches");
        } catch (ExecutionException e) {
            throw new IOException("Writing a batch failed", e.getCause());
        }
    }

    /**
     * Persist the current batch
     */
    private void persist() {
        if (items.size() > 0) {
            batches.add(executor.submit(new IndexPersister(items)));
            // Clearing here is only possible because IndexPersister copies the list in its
            // constructor, before this line runs.
            items.clear();
        }
    }

    /**
     * Helper class that persists a batch
     */
    private class IndexPersister implements Runnable {

        /** The items to persist */
        private List<T> items;

        /**
         * Create an IndexPersister for the specified list of documents
         * 
         * @param items The items to persist
         */
        IndexPersister(List<T> items) {
            this.items = new ArrayList<>(items);
        }

        @Override
        public void run() {
            // Runs on a pool thread, so several batches may be written at once and in no fixed
            // order.
            indexManager.persistList(items, sync);
        }

    }

}
