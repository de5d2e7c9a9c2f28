package com.pb.spectrum.platform.server.transaction.core.bundle.impl;

import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.Field;
import com.pb.spectrum.api.persistence.index.Id;

import java.util.Map;

/**
 * Index entry of a job's resource bundle. The bundle's files live in the resources directory;
 * fileMap holds, for each of the bundle's keys, the file's name relative to that directory.
 */
@Document(indexName = "platform_resource_bundle")
public class ResourceBundleItem {

    @Id
    private String id;
    @Field
    private String jobId;
    @Field
    private String name;
    @Field
    private String source;
    @Field
    private String type;
    @Field(type = "object")
    private Map<String, String> fileMap;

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

    public Map<String, String> getFileMap() {
        return fileMap;
    }

    public void setFileMap(Map<String, String> fileMap) {
        this.fileMap = fileMap;
    }
}
