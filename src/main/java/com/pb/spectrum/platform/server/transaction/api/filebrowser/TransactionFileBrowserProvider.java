package com.pb.spectrum.platform.server.transaction.api.filebrowser;

/**
 * Marks the file browser the transaction module offers. No member is called through it; the
 * behaviour comes from the platform's file browser.
 */
public interface TransactionFileBrowserProvider {
}
