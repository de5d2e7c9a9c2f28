// Stand-in for the platform's audit query API: one listed audit entry.
package com.pb.spectrum.api.audit.query;

import java.util.Date;

/**
 * A read-only view of one audit log entry.
 */
public class LogEntry {
    private final String user;
    private final String module;
    private final String event;
    private final String objectType;
    private final String objectId;
    private final Date time;

    public LogEntry(String user, String module, String event, String objectType, String objectId, Date time) {
        this.user = user;
        this.module = module;
        this.event = event;
        this.objectType = objectType;
        this.objectId = objectId;
        this.time = time;
    }

    public String getUser() {
        return user;
    }

    public String getModule() {
        return module;
    }

    public String getEvent() {
        return event;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getTime() {
        return time;
    }
}
