/*
 * Holds connection settings for an external SCM under a tag: secret token, base URL, username and
 * password. The constructor hands the configuration, the tag and the object itself to
 * PropertyInjectorConfig. saveConfig later writes every non-blank field back under keys of the
 * form scc.<tag>[@field]. A static default instance can be stored and fetched by any caller.
 */
package com.oblavel.codebeamer.scm.provider.external.dto;

import com.oblavel.codebeamer.config.PropertyInjectorConfig;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;

public class ExternalScmConfigDto implements BaseDto {

    /**
     * Process-wide shared instance. It is null until setDefaultConfig is called.
     */
    private static ExternalScmConfigDto defaultConfig;

    /**
     * Field initializers run before the constructor body, so these values are already set when
     * PropertyInjectorConfig sees the object. They stay in place unless something replaces them.
     */
    private String secretToken = "YOURSECRET";
    private String baseUrl = "SERVERURL";
    private String username = "YOURUSERNAME";
    private String password = "YOURPASSWORD";

    /**
     * Forms the middle of every key saveConfig writes. It is set before injection so the whole
     * object sees it.
     */
    private String tag;

    public ExternalScmConfigDto(Configuration config, String tag) {
        this.tag = tag;
        try {
            new PropertyInjectorConfig(config, tag, this);
        } catch (Exception e) {
            // Any failure during injection, checked or not, leaves the constructor as an unchecked
            // exception, so no half-built object is returned.
            throw new RuntimeException(e);
        }
    }

    public void saveConfig(Configuration config) {
        // With tag "git" this writes scc.git[@secretToken]. A null or whitespace-only value is
        // skipped, which leaves any existing key unchanged rather than clearing it.
        if (StringUtils.isNotBlank(this.secretToken)) {
            String secretTokenPath = "scc." + tag + "[@secretToken]";
            config.setProperty(secretTokenPath, this.secretToken);
        }
        if (StringUtils.isNotBlank(this.baseUrl)) {
            String baseUrlPath = "scc." + tag + "[@baseUrl]";
            config.setProperty(baseUrlPath, this.baseUrl);
        }
        if (StringUtils.isNotBlank(this.username)) {
            String usernamePath = "scc." + tag + "[@username]";
            config.setProperty(usernamePath, this.username);
        }
        if (StringUtils.isNotBlank(this.password)) {
            String passwordPath = "scc." + tag + "[@password]";
            config.setProperty(passwordPath, this.password);
        }
    }

    public static ExternalScmConfigDto getDefaultConfig() {
        return defaultConfig;
    }

    public static void setDefaultConfig(ExternalScmConfigDto defaultConfig) {
        ExternalScmConfigDto.defaultConfig = defaultConfig;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public String getUsername() {
        return username;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
