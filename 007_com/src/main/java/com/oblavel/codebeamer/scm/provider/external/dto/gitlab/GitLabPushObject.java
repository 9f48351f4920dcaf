/*
 * Jackson target for a GitLab push payload, with unknown keys ignored. It holds the pusher's user
 * name from user_username, the ref, the repository and a commit list typed as the generic
 * ExternalScmCommit.
 */
package com.oblavel.codebeamer.scm.provider.external.dto.gitlab;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalScmCommit;

import java.util.List;

/**
 * This class represents a GitLab push json object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabPushObject {

    /**
     * The rename applies to the whole property, including the getter and setter. Reading and
     * writing both use user_username, and a plain userName key is ignored.
     */
    @JsonProperty("user_username")
    private String userName;

    private String ref;

    private GitLabRepository repository;

    private List<ExternalScmCommit> commits;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public GitLabRepository getRepository() {
        return repository;
    }

    public void setRepository(GitLabRepository repository) {
        this.repository = repository;
    }

    public List<ExternalScmCommit> getCommits() {
        return commits;
    }

    public void setCommits(List<ExternalScmCommit> commits) {
        this.commits = commits;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

}
