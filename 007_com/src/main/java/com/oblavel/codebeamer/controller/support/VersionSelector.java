package com.oblavel.codebeamer.controller.support;

import org.springframework.stereotype.Component;

@Component
public class VersionSelector {

    /**
     * Determines which revision should be use when the client asked both a revision number or a version number.
     * If both entered the revision is preferred.
     * @param revision revision number from the request
     * @param version version number from the request
     * @return either the revision number or the version number which should be use to access a revision of an object.
     */
    public Integer determineRevision(Integer revision, Integer version) {

        Integer result = null;
        // Only positive values count, so a revision of 0 or a negative revision falls through to
        // the version. The result is null when neither value is positive.
        if (revision != null && revision > 0) {
            result = revision;
        }
        if (result == null && version != null && version > 0) {
            result = version;
        }
        return result;
    }
}
