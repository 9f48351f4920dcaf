package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.BitBucketRepository;

import java.util.Map;

/**
 * BitBucket self hosted - the repository of a webhook json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitBucketSelfHostedRepository implements BitBucketRepository {

    private String name;

    /**
     * The url name of the repository, as used in the api urls.
     */
    private String slug;

    /**
     * This is null when the json has no project.
     */
    private BitBucketSelfHostedProject project;

    private String homepage;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public BitBucketSelfHostedProject getProject() {
        return project;
    }

    public void setProject(BitBucketSelfHostedProject project) {
        this.project = project;
    }

    @Override
    public String getHomepage() {
        return homepage;
    }

    @Override
    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    /**
     * Jackson calls this with the "links" object; links.self[0].href becomes the homepage.
     */
    @SuppressWarnings("unused")
    @JsonProperty("links")
    private void unpackLinks(Map<String, Object> links) {
        // Both "homepage" and "links" write this field, so the property that comes later in the
        // json wins.
        homepage = BitBucketSelfHostedUnpack.getHtmlLink(links);
    }
}
