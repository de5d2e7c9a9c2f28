// Stand-in for the platform's archive settings service interface.
package com.pb.spectrum.platform.server.config.api.archive;

/**
 * Gives the current archive settings.
 */
public interface ArchiveConfigurationProvider {
    ArchiveConfiguration getArchiveConfiguration();
}
