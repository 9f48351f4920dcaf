package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * BitBucket - the "push" element of a webhook json: the changes of the pushed refs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Push {

    /**
     * This is null when the json has no "changes" element, so callers can get null rather than an
     * empty list.
     */
    private List<Change> changes;

    public List<Change> getChanges() {
        return changes;
    }

    public void setChanges(List<Change> changes) {
        this.changes = changes;
    }
}
