package ai.tordevel.integration.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token endpoint's answer to a client credentials request, read from its snake-case JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenResponse {

    /**
     * Stays null when the answer has no access_token key.
     */
    @JsonProperty("access_token")
    private String accessToken;

    /**
     * A primitive: when the answer has no expires_in key the value stays 0.
     */
    @JsonProperty("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

}
