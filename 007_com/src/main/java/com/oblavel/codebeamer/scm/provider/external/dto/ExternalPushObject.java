/*
 * Jackson-bound holder for a generic push payload: repository, pusher and sender users, commit
 * list, ref and change-set URL, with unknown JSON keys skipped. Jackson routes a "compare" key
 * through setCompare into the same changeSetUrl field. The nested ExternalUser keeps a single name
 * field. Its login, username and name accessors all read and write that field, so whichever key a
 * payload uses ends up in one place.
 */
package com.oblavel.codebeamer.scm.provider.external.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * This class represents an external push json object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalPushObject {
    private ExternalRepository repository;
    private ExternalUser pusher;
    private ExternalUser sender;
    private List<ExternalScmCommit> commits;
    private String ref;
    private String changeSetUrl;

    public ExternalRepository getRepository() {
        return repository;
    }

    public void setRepository(ExternalRepository repository) {
        this.repository = repository;
    }

    public ExternalUser getPusher() {
        return pusher;
    }

    public void setPusher(ExternalUser pusher) {
        this.pusher = pusher;
    }

    public ExternalUser getSender() {
        return sender;
    }

    public void setSender(ExternalUser sender) {
        this.sender = sender;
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

    public String getChangeSetUrl() {
        return changeSetUrl;
    }

    public void setChangeSetUrl(String changeSetUrl) {
        this.changeSetUrl = changeSetUrl;
    }

    /**
     * Jackson takes this as the "compare" property. If a payload carries both compare and
     * changeSetUrl, the one read last overwrites the other.
     */
    public void setCompare(String changeSetUrl) {
        setChangeSetUrl(changeSetUrl);
    }

    /**
     * This class represents a user of an external push.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExternalUser {
        /**
         * The only state of a user. Every login, username and name accessor goes through it, so
         * writing through one of them changes what all of them return.
         */
        private String name;

        public ExternalUser() {
        }

        public ExternalUser(String name) {
            this.name = name;
        }

        /**
         * A "login" key in the JSON fills name. When the object is serialized, the same value is
         * also written under login.
         */
        public void setLogin(String login) {
            setName(login);
        }

        public String getLogin() {
            return getName();
        }

        /**
         * The explicit "username" name on both accessors binds that key to name. When serializing,
         * the value then appears under name, login and username.
         */
        @JsonProperty("username")
        public void setUsername(String username) {
            setName(username);
        }

        @JsonProperty("username")
        public String getUsername() {
            return getName();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }
}
