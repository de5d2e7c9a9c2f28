// Stand-in for the platform's audit query API: which audit entries a call covers.
package com.pb.spectrum.api.audit.query;

/**
 * Restricts an audit query to one module; a null module means any.
 */
public class FilterParameters {
    private String module;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
