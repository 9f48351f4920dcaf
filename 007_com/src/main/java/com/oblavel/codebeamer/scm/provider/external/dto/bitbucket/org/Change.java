/*
 * One entry in a BitBucket push's change list. It holds the commits and a ref taken from the name
 * inside the JSON "new" object, through a private setter that Jackson calls.
 */
package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Change {

    private static final String NAME = "name";

    private List<BitBucketOrgScmCommit> commits;
    private String ref;

    public List<BitBucketOrgScmCommit> getCommits() {
        return commits;
    }

    public void setCommits(List<BitBucketOrgScmCommit> commits) {
        this.commits = commits;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * "new" is a Java keyword, so the key is bound to this method. If new is null or has no name,
     * ref is left unchanged. A plain "ref" key would still reach setRef.
     */
    @SuppressWarnings("unused")
    @JsonProperty("new")
    private void unpackRef(Map<String, Object> _new) {
        if (null == _new) {
            return;
        }
        if (null == _new.get(NAME)) {
            return;
        }
        // Stringifies whatever value the name entry holds, so a non-string name still produces a
        // ref.
        ref = _new.get(NAME).toString();
    }

}
