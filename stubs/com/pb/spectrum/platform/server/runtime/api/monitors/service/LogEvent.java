// Stand-in for the platform runtime's service call log event.
package com.pb.spectrum.platform.server.runtime.api.monitors.service;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * One service call as logged by the runtime: the request and the response it got.
 */
public class LogEvent {
    private final ServiceRequest request;
    private final ServiceResponse response;

    public LogEvent(ServiceRequest request, ServiceResponse response) {
        this.request = request;
        this.response = response;
    }

    public ServiceRequest getRequest() {
        return request;
    }

    public ServiceResponse getResponse() {
        return response;
    }
}
