// Stand-in for the platform runtime's service response.
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.util.Collections;
import java.util.List;

/**
 * The rows a service returned, or the error message of a failed call (which has no rows).
 */
public class ServiceResponse {
    private final List<DataMap> dataMaps;
    private final String errorMessage;

    public ServiceResponse(List<DataMap> dataMaps) {
        this.dataMaps = dataMaps;
        this.errorMessage = null;
    }

    public ServiceResponse(String errorMessage) {
        this.dataMaps = Collections.emptyList();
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
