// Stand-in for the platform's index snapshot service: snapshots the in-memory index into a zip.
package com.pb.spectrum.platform.server.common.persistence.index.snapshot;

import com.pb.spectrum.api.persistence.index.InMemoryIndexManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the documents of an InMemoryIndexManager into one zip file: an entry
 * {@code <indexName>.json} per index, holding one JSON document per line.
 */
public class InMemorySnapshotManager implements SnapshotManager {
    private final InMemoryIndexManager indexManager;
    private final File zipFile;
    private volatile boolean backedUp;

    public InMemorySnapshotManager(InMemoryIndexManager indexManager, File zipFile) {
        this.indexManager = indexManager;
        this.zipFile = zipFile;
    }

    /**
     * Replaces the zip file with a snapshot of the index as it is now, creating its folder.
     */
    @Override
    public synchronized void backup() throws IOException {
        File parent = zipFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, List<String>> index : indexManager.exportDocuments().entrySet()) {
                zip.putNextEntry(new ZipEntry(index.getKey() + ".json"));
                for (String document : index.getValue()) {
                    zip.write((document + "\n").getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        backedUp = true;
    }

    /**
     * @throws IllegalStateException when no backup was made yet
     */
    @Override
    public File getZipFile() {
        if (!backedUp) {
            throw new IllegalStateException("No index snapshot was made yet");
        }
        return zipFile;
    }
}
