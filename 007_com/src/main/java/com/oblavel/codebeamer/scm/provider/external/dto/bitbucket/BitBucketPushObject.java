/*
 * Common view of a BitBucket push: the pusher's name and its repository.
 */
package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket;

public interface BitBucketPushObject {
    String getUserName();

    BitBucketRepository getRepository();
}
