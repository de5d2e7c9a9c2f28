// Stand-in for the platform's audit log record.
package com.pb.spectrum.platform.server.common.audit.model;

import java.util.Date;

/**
 * One audited action: who did what, in which module, to which object, and when.
 */
public class AuditLog {
    private final String user;
    private final String module;
    private final String event;
    private final String objectType;
    private final String objectId;
    private final Date time;

    public AuditLog(String user, String module, String event, String objectType, String objectId, Date time) {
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
