// Stand-in for the platform's archive settings service: hands out one in-memory configuration.
package com.pb.spectrum.platform.server.config.api.archive;

/**
 * Returns the configuration it was built with; changes made to that object show in later calls.
 */
public class InMemoryArchiveConfigurationProvider implements ArchiveConfigurationProvider {
    private final ArchiveConfiguration configuration;

    public InMemoryArchiveConfigurationProvider(ArchiveConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public ArchiveConfiguration getArchiveConfiguration() {
        return configuration;
    }
}
