/*
 * Self-hosted BitBucket push payload mapped onto BitBucketPushObject, ignoring unknown keys. As in
 * the org variant, Jackson feeds "actor" to a private setter. Here the user name is read from the
 * actor's "name" entry rather than "username". This type carries only the user name and repository
 * and has no commit accessor.
 */
package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.BitBucketPushObject;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * BitBucket - webhook dto json. This class holds the
 * pertinent data of a push.
 *
 * @see com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org.BitBucketOrgPushObject
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitBucketSelfHostedPushObject implements BitBucketPushObject {

    /**
     * Despite the constant's name, the key looked up in actor is "name".
     */
    private static final String USERNAME = "name";

    private String userName;

    private BitBucketSelfHostedRepository repository;

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public BitBucketSelfHostedRepository getRepository() {
        return repository;
    }

    public void setRepository(BitBucketSelfHostedRepository repository) {
        this.repository = repository;
    }

    /**
     * Jackson-only setter. An empty actor or a missing name entry leaves userName unchanged, and
     * any other value is stored through toString.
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
        userName = actor.get(USERNAME)
                .toString();
    }
}
