package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * BitBucket self hosted - the project of a repository.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitBucketSelfHostedProject {

    /**
     * Only the key of the project is read, and every other property is ignored.
     */
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
