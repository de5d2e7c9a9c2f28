// Stand-in for the platform runtime's service request.
package com.pb.spectrum.platform.server.runtime.api.service;

import java.util.Map;

/**
 * A call of a named service, with its context values (e.g. "account.id").
 */
public class ServiceRequest {
    private final String serviceName;
    private final Map<String, String> context;

    public ServiceRequest(String serviceName, Map<String, String> context) {
        this.serviceName = serviceName;
        this.context = context;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the context value of the key, or the default when the context has none.
     */
    public String getContext(String key, String defaultValue) {
        String value = context.get(key);
        return value != null ? value : defaultValue;
    }
}
