/*
 * Common BitBucket repository view: name, plus a homepage that can be read and replaced.
 */
package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket;

public interface BitBucketRepository {
    String getName();

    String getHomepage();

    void setHomepage(String homepage);
}
