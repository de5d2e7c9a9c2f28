// Stand-in for the platform runtime's service gateway error.
package com.pb.spectrum.platform.server.runtime.api.service;

/**
 * A failure of a service call at the gateway.
 */
public class ServiceGatewayException extends Exception {

    /**
     * Whether the response reports a failed call, that is, carries an error message.
     */
    public static boolean isErrorMessage(ServiceResponse response) {
        return response.getErrorMessage() != null;
    }
}
