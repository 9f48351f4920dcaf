package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.BitBucketRepository;

import java.util.Map;

/**
 * BitBucket - the repository of a webhook json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitBucketOrgRepository implements BitBucketRepository {

    /**
     * Unknown json properties are ignored rather than failing deserialization.
     */
    private String name;

    /**
     * The "owner/name" of the repository, as used in the api urls.
     */
    @JsonProperty("full_name")
    private String fullName;

    private String homepage;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * E.g. "team/repo", the form the api urls take.
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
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
     * Jackson calls this with the "links" object; links.html.href becomes the homepage.
     */
    @SuppressWarnings("unused")
    @JsonProperty("links")
    private void unpackLinks(Map<String, Object> links) {
        // Overwrites any homepage set earlier, so whichever of "homepage" and "links" Jackson
        // reads last wins.
        homepage = BitBucketOrgUnpack.getHtmlLink(links);
    }
}
