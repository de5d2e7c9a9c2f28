package com.pb.spectrum.platform.server.transaction.api.history.types;

/**
 * State of a history item or activity. The text form is the stored value, so items store and
 * searches match the same lower-case words.
 */
public enum FlowState {
    READY("ready"),
    RUNNING("running"),
    REPORTING("reporting"),
    PAUSED("paused"),
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    STOPPED("stopped");

    private final String value;

    FlowState(String value) {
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
     * Returns the constant whose name or value equals the text, ignoring case, so the runtime
     * states' names ("SUCCEEDED") map as well as stored values ("succeeded"); null when none does,
     * or for null.
     */
    public static FlowState getValueOf(String text) {
        if (text == null) {
            return null;
        }
        for (FlowState state : values()) {
            if (state.name().equalsIgnoreCase(text) || state.value.equalsIgnoreCase(text)) {
                return state;
            }
        }
        return null;
    }
}
