// Stand-in for the platform runtime's service response.
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.util.List;

/**
 * The rows a service returned and, for a failed call, its error message.
 */
public class ServiceResponse {
    private final List<DataMap> dataMaps;
    private final String errorMessage;

    public ServiceResponse(List<DataMap> dataMaps) {
        this.dataMaps = dataMaps;
        this.errorMessage = null;
    }

    /**
     * A failed call: the error message, with whatever rows came back before the failure.
     */
    public ServiceResponse(List<DataMap> dataMaps, String errorMessage) {
        this.dataMaps = dataMaps;
        this.errorMessage = errorMessage;
    }

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    /**
     * Returns the error message, or null for a successful call.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
