package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.BitBucketScmCommit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * BitBucket - a commit of the commits api json. The changed files are added from the diffstat api.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitBucketOrgScmCommit implements BitBucketScmCommit {

    private static final String USER = "user";
    private static final String DISPLAY_NAME = "display_name";
    private static final String RAW = "raw";

    @JsonProperty("hash")
    private String id;

    private String url;

    private String message;

    @JsonProperty("date")
    private String timestampAsSting;

    private ExternalPushObject.ExternalUser committer;

    /**
     * The lists start empty rather than null, so a commit without diffstat data still gives empty
     * added, modified and removed lists.
     */
    private List<String> added = new ArrayList<String>();
    private List<String> modified = new ArrayList<String>();
    private List<String> removed = new ArrayList<String>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTimestampAsSting() {
        return timestampAsSting;
    }

    public void setTimestampAsSting(String timestampAsSting) {
        this.timestampAsSting = timestampAsSting;
    }

    @Override
    public ExternalPushObject.ExternalUser getCommitter() {
        return committer;
    }

    public void setCommitter(ExternalPushObject.ExternalUser committer) {
        this.committer = committer;
    }

    /**
     * Jackson calls this with the "author" object: the display name of its user, else its raw
     * "Name &lt;email&gt;" text, becomes the committer.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    @JsonProperty("author")
    private void unpackAuthor(Map<String, Object> author) {
        // A missing or empty author object leaves the committer unchanged, which is null unless it
        // was set before.
        if (MapUtils.isEmpty(author)) {
            return;
        }
        Object user = author.get(USER);
        // The display name of the linked user is preferred. The raw "Name <email>" text is the
        // fallback for authors with no linked user. If neither is present, the committer is not
        // changed.
        if (user instanceof Map && ((Map<String, Object>) user).get(DISPLAY_NAME) != null) {
            committer = new ExternalPushObject.ExternalUser(((Map<String, Object>) user).get(DISPLAY_NAME).toString());
        } else if (author.get(RAW) != null) {
            committer = new ExternalPushObject.ExternalUser(author.get(RAW).toString());
        }
    }

    @Override
    public List<String> getAdded() {
        return added;
    }

    @Override
    public void setAdded(List<String> added) {
        this.added = added;
    }

    @Override
    public List<String> getModified() {
        return modified;
    }

    @Override
    public void setModified(List<String> modified) {
        this.modified = modified;
    }

    @Override
    public List<String> getRemoved() {
        return removed;
    }

    @Override
    public void setRemoved(List<String> removed) {
        this.removed = removed;
    }
}
