package ai.tordevel.integration.client;

import ai.tordevel.integration.client.model.OAuthTokenResponse;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OAuth2Client handles the retrieval and renewal of OAuth tokens.
 */
public class OAuth2Client {
    private static final Logger logger = LogManager.getLogger(OAuth2Client.class);
    private final CloseableHttpClient client;
    private final String clientId;
    private final String clientSecret;
    private final String tokenEndpoint;

    private String accessToken;
    private long expiryTime; // Time in milliseconds after which the token is refreshed
    private String systemId; // System ID taken from the token's claims

    /**
     * Constructs an OAuth2Client with the provided client credentials.
     *
     * @param client        the HTTP client to use for the OAuth2 request.
     * @param clientId      the client ID for OAuth2 authentication.
     * @param clientSecret  the client secret for OAuth2 authentication.
     * @param tokenEndpoint the token endpoint for OAuth2.
     */
    public OAuth2Client(CloseableHttpClient client, String clientId, String clientSecret, String tokenEndpoint) {
        this.client = client;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenEndpoint = tokenEndpoint;
    }

    /**
     * Retrieves the current access token. If the token is expired, it is refreshed automatically.
     *
     * @return the access token as a string.
     * @throws CommunicationException if there is an error fetching the token.
     */
    public String getAccessToken() throws CommunicationException {
        // This check-then-refresh is not synchronized. Concurrent callers can each refresh, and
        // one may read a token another is replacing.
        if (accessToken == null || System.currentTimeMillis() >= expiryTime) {
            refreshToken();
        }
        return accessToken;
    }

    /**
     * Retrieves the system ID from the token, refreshing the token first if needed.
     *
     * @return the system ID as an Optional.
     * @throws CommunicationException if there is an error fetching the token.
     */
    public Optional<String> getSystemId() throws CommunicationException {
        // Refreshes on the same condition as getAccessToken, so calling the two in a row normally
        // costs at most one token request.
        if (accessToken == null || System.currentTimeMillis() >= expiryTime) {
            refreshToken();
        }
        return Optional.ofNullable(systemId);
    }

    /**
     * Refreshes the OAuth2 token using the Apache HttpClient 5.
     * This method is called automatically if the token is null or expired.
     *
     * @throws CommunicationException if there is an error refreshing the token.
     */
    private void refreshToken() throws CommunicationException {
        logger.debug("Refreshing OAuth2 token.");

        try {
            HttpPost post = new HttpPost(tokenEndpoint);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");

            // Build the form data for the token request
            String body = "grant_type=client_credentials" +
                    "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) +
                    "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8);

            // Set the form data in the POST request
            StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
            post.setEntity(entity);

            try (CloseableHttpResponse response = client.execute(post)) {
                HttpEntity responseEntity = response.getEntity();

                // An empty response body leaves the old token and expiry in place. A caller with a
                // null token then gets null back instead of an exception.
                if (responseEntity != null) {
                    // The HTTP status is not checked. An error body that does not parse as a token
                    // response fails here and becomes a CommunicationException.
                    String result = EntityUtils.toString(responseEntity);
                    logger.debug("OAuth2 token response received.");

                    ObjectMapper mapper = new ObjectMapper();
                    OAuthTokenResponse tokenResponse = mapper.readValue(result, OAuthTokenResponse.class);

                    accessToken = tokenResponse.getAccessToken();
                    // Refreshes one minute before the real expiry. Example: expires_in 3600 gives
                    // a refresh after 3,540,000 ms. Any lifetime of 60 s or less makes the token
                    // count as already expired, so every call fetches a new one.
                    expiryTime = System.currentTimeMillis() + tokenResponse.getExpiresIn() * 1000L - 60000L; // Set expiration 1 minute earlier for safety

                    decodeJwtToken(accessToken);
                }
            }
        } catch (Exception e) {
            logger.error("Error refreshing OAuth2 token", e);
            throw new CommunicationException("Error refreshing OAuth2 token", e);
        }
    }

    /**
     * Decodes the JWT token to extract the system ID.
     *
     * @param token the access token as a string.
     */
    private void decodeJwtToken(String token) {
        try {
            DecodedJWT decodedJWT = JWT.decode(token);
            // A token without this claim keeps any system ID from an earlier token instead of
            // clearing it.
            String systemIdClaim = decodedJWT.getClaim("tordevel://sid").asString();
            if (systemIdClaim != null) {
                systemId = systemIdClaim;  // Store system ID
                logger.debug("Extracted system ID: {}", systemId);
            } else {
                logger.warn("System ID not found in the JWT token.");
            }
        } catch (Exception e) {
            logger.error("Failed to decode JWT token", e);
            // Rethrowing lands in refreshToken's catch. The new accessToken and expiryTime are
            // already stored by then, so the next call reuses the token even though this refresh
            // reported a failure.
            throw e;
        }
    }
}
