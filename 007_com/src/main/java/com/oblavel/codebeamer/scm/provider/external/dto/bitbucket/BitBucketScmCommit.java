/*
 * Shared contract for one commit in a BitBucket push. It exposes the id, URL, message, timestamp
 * as text, committer as an ExternalUser, and the added, modified and removed path lists. The URL
 * and the three path lists are writable as well as readable.
 */
package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket;

import com.oblavel.codebeamer.scm.provider.external.dto.ExternalPushObject;

import java.util.List;

/**
 * BitBucket - a commit of a webhook push json.
 */
public interface BitBucketScmCommit {
    String getId();

    String getUrl();

    String getMessage();

    String getTimestampAsSting();

    ExternalPushObject.ExternalUser getCommitter();

    List<String> getAdded();

    List<String> getModified();

    List<String> getRemoved();

    void setUrl(String url);

    void setAdded(List<String> added);

    void setModified(List<String> modified);

    void setRemoved(List<String> removed);

}
