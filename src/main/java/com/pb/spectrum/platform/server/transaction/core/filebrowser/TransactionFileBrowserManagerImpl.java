/*
 * Exposes the inherited file-browsing behaviour of FileBrowserManagerImpl under the
 * transaction-side TransactionFileBrowserProvider type, adding no members of its own.
 */
package com.pb.spectrum.platform.server.transaction.core.filebrowser;

import com.pb.spectrum.platform.server.common.filebrowser.impl.FileBrowserManagerImpl;
import com.pb.spectrum.platform.server.transaction.api.filebrowser.TransactionFileBrowserProvider;

public class TransactionFileBrowserManagerImpl extends FileBrowserManagerImpl
		implements TransactionFileBrowserProvider {

}
