/*
 * Maps a report job status text to one of these constants, matching names case-insensitively; a
 * null or empty text, or one that matches no name, gives UNKNOWN.
 */
package com.oblavel.codebeamer.controller.support.rpe.job;

import org.apache.commons.lang3.StringUtils;

public enum RPEJobStatus {
    IDLE("idle"),
    RUNNING("running"),
    FINISHED("finished"),
    ERROR("error"),
    INTERRUPTED("interrupted"),
    UNKNOWN("unknown");

    /**
     * Lower-case text form of the status, compared against the status text returned by the remote
     * job.
     */
    private String name;

    private RPEJobStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static RPEJobStatus getInstance(String name) {
        RPEJobStatus instance = UNKNOWN;
        if (StringUtils.isEmpty(name)) {
            return instance;
        }
        // Returns the first match, so "Finished" and "FINISHED" both give FINISHED.
        for (RPEJobStatus status : RPEJobStatus.values()) {
            if (status.getName().equalsIgnoreCase(name)) {
                instance = status;
                break;
            }
        }
        return instance;
    }
}
