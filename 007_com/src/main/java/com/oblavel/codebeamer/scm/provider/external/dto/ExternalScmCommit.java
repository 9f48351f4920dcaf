package com.oblavel.codebeamer.scm.provider.external.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a commit of an external push json object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalScmCommit {
    private String id;
    private String message;
    private String url;

    /**
     * The commit time as sent in the "timestamp" property, in XML date time format.
     */
    @JsonProperty("timestamp")
    private String timestampAsSting;

    private ExternalPushObject.ExternalUser committer;

    /**
     * Payloads without a committer (e.g. GitLab) name the author only.
     */
    private ExternalPushObject.ExternalUser author;

    /**
     * The lists start empty, so a payload without them yields empty lists. An explicit json null
     * goes through the setter and leaves null.
     */
    private List<String> added = new ArrayList<String>();
    private List<String> modified = new ArrayList<String>();
    private List<String> removed = new ArrayList<String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Kept unparsed; converting the XML date time is left to the caller.
     */
    public String getTimestampAsSting() {
        return timestampAsSting;
    }

    public void setTimestampAsSting(String timestampAsSting) {
        this.timestampAsSting = timestampAsSting;
    }

    /**
     * @return the committer, or the author when the payload has no committer
     */
    public ExternalPushObject.ExternalUser getCommitter() {
        // Returns null when both are missing. There is no author getter, so the author is readable
        // only here.
        return committer != null ? committer : author;
    }

    public void setCommitter(ExternalPushObject.ExternalUser committer) {
        this.committer = committer;
    }

    /**
     * Filled from the "author" property, used when the payload has no committer.
     */
    public void setAuthor(ExternalPushObject.ExternalUser author) {
        this.author = author;
    }

    public List<String> getAdded() {
        return added;
    }

    public void setAdded(List<String> added) {
        this.added = added;
    }

    public List<String> getModified() {
        return modified;
    }

    public void setModified(List<String> modified) {
        this.modified = modified;
    }

    public List<String> getRemoved() {
        return removed;
    }

    public void setRemoved(List<String> removed) {
        this.removed = removed;
    }
}
