package com.oblavel.codebeamer.scm.provider.external.bitbucket;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reads the BitBucket REST api with basic authentication.
 */
public class BitBucketCommunicator {

    /**
     * @return the body of the response to a GET of the url
     * @throws UncheckedIOException if the request fails or the response status is not 2xx
     */
    public String doGet(String username, String password, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // Without a user name, no Authorization header is sent. A null password becomes empty,
            // so "joe:" is encoded.
            if (StringUtils.isNotEmpty(username)) {
                String credentials = username + ":" + StringUtils.defaultString(password);
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            int status = connection.getResponseCode();
            // Any status outside 200..299 throws before the body is read.
            if (status < 200 || status >= 300) {
                throw new IOException("GET " + url + " returned HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                // Decoded as UTF-8 whatever charset the response declares.
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released either way.
                connection.disconnect();
            }
        }
    }
}
