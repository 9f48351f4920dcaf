/*
 * Maps an org-variant BitBucket push payload onto the BitBucketPushObject view, ignoring unknown
 * keys. Jackson sends the "actor" object to the private unpackUserName, which copies its username
 * entry into userName. The push field holds the changes, and getCommits walks push, then its
 * changes, then the first change, to reach the commit list.
 */
package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.BitBucketPushObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * BitBucket - webhook dto json. This class holds the
 * pertinent data of a push.
 *
 * @see com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted.BitBucketSelfHostedPushObject
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitBucketOrgPushObject implements BitBucketPushObject {

    /**
     * Key looked up inside the actor map; the self-hosted variant uses "name" instead.
     */
    private static final String USERNAME = "username";

    private String userName;

    private BitBucketOrgRepository repository;

    private Push push;

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public BitBucketOrgRepository getRepository() {
        return repository;
    }

    public void setRepository(BitBucketOrgRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns null only when push is absent. An empty change list, a null first change, or a first
     * change with no commits each give an empty list, so callers must tell null apart from empty.
     * Example: a push with two changes of 3 and 5 commits yields just the 3 from the first change.
     */
    public List<BitBucketOrgScmCommit> getCommits() {
        // Unpack the json
        if (null == push) {
            return null;
        }
        List<Change> changes = push.getChanges();
        if (CollectionUtils.isEmpty(changes)) {
            return Collections.emptyList();
        }
        // only the first change of the push is used
        Change change = changes.get(0);
        if (null == change) {
            return Collections.emptyList();
        }
        List<BitBucketOrgScmCommit> bitBucketScmCommits = change.getCommits();
        if (CollectionUtils.isEmpty(bitBucketScmCommits)) {
            return Collections.emptyList();
        }
        return bitBucketScmCommits;
    }

    /**
     * Jackson may call annotated private setters, and nothing in the code calls this one directly.
     * An empty actor or a missing username leaves userName as it was.
     */
    @SuppressWarnings("unused")
    @JsonProperty("actor")
    private void unpackUserName(Map<String, Object> actor) {
        if (MapUtils.isEmpty(actor)) {
            return;
        }
        if (null == actor.get(USERNAME)) {
            return;
        }
        // toString turns non-string values into text; a numeric 42 becomes "42".
        userName = actor.get(USERNAME)
                .toString();
    }

    public Push getPush() {
        return push;
    }

    public void setPush(Push push) {
        this.push = push;
    }

}
