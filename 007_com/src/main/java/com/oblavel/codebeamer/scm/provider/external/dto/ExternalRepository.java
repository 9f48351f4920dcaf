package com.oblavel.codebeamer.scm.provider.external.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * This class represents the repository of an external push json object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalRepository {
    /**
     * Json properties other than id, name and url are ignored rather than failing deserialization.
     */
    private String id;
    private String name;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
