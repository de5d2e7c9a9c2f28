package com.pb.spectrum.platform.server.transaction.api.history.types;

/**
 * Kind of flow a history item records. The text form is the stored value, so history items,
 * listings and the archive all see "job" or "processflow".
 */
public enum FlowType {
    JOB("job"),
    PROCESS_FLOW("processflow");

    private final String value;

    FlowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Returns the constant whose value or name equals the text, ignoring case; null when none
     * does, or for null.
     */
    public static FlowType getValueOf(String text) {
        if (text == null) {
            return null;
        }
        for (FlowType type : values()) {
            if (type.value.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
