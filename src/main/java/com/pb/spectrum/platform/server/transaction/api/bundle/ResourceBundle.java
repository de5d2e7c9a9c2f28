package com.pb.spectrum.platform.server.transaction.api.bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Files a job produced, grouped under one id. urlMap maps each file's key to its URL: a local file
 * URL when registered, a file in the resources directory once stored.
 */
public class ResourceBundle {

    private String id;
    private String jobId;
    private String name;
    private String source;
    private String type;
    private Map<String, String> urlMap = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getUrlMap() {
        return urlMap;
    }

    public void setUrlMap(Map<String, String> urlMap) {
        this.urlMap = urlMap;
    }
}
