// Stand-in for the platform's server file browser; the transaction module only binds it to its own interface.
package com.pb.spectrum.platform.server.common.filebrowser.impl;

/**
 * The platform's server-side file browser. Nothing of it is called by the transaction module,
 * which only extends it to expose it under the transaction file browser interface.
 */
public class FileBrowserManagerImpl {
}
