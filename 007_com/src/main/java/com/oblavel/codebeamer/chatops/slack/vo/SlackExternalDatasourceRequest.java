package com.oblavel.codebeamer.chatops.slack.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Request of a menu whose options are loaded from an external data source.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlackExternalDatasourceRequest {
    /**
     * The snake_case names match the JSON keys. Jackson takes the property names from
     * getCallback_id and the other accessors, so renaming an accessor renames the key.
     */
    private String callback_id;
    private String name;
    private String value;
    private String token;

    public String getCallback_id() {
        return callback_id;
    }


    public void setCallback_id(String callback_id) {
        this.callback_id = callback_id;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    public String getToken() {
        return token;
    }


    public void setToken(String token) {
        this.token = token;
    }
}
