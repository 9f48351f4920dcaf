package com.oblavel.codebeamer.scm.provider.external.dto.gitlab;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * This class represents the repository of a GitLab push json object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabRepository {
    private String name;
    /**
     * A missing "homepage" property leaves this null, because unknown and absent properties are
     * skipped.
     */
    private String homepage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }
}
