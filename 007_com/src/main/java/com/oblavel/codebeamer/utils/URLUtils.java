package com.oblavel.codebeamer.utils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.Logger;

/**
 * Utility class to parse URLs and extract infos from them
 */
public class URLUtils {

    private static final Logger logger = Logger.getLogger(URLUtils.class);

    /**
     * Converts the specified String into an URL to check the format of the specified String. If successful, returns the URL as a String,
     * otherwise returns the defaultValue
     *
     * Normally, a lightweight check of the URL should only succeed or fail, e.g. throw an exception if it[s format isn't recognizable
     * or contains invalid characters. This method use the java.net.URL for checks, thus, it's too much if you simply check whether the
     * user typed something (somewhat) valid or not, or whether the user copy & paste a URL from an other editor, which may contain
     * line breakers in the middle of the URL.
     *
     * @param url          a String to be validated and normalized
     * @param defaultValue this value to return if the URL is invalid
     */
    public static String normalizeURL(String url, String defaultValue) {
        // Blank input returns the default without parsing. A parse failure is logged at info level
        // and also returns the default.
        if (StringUtils.isBlank(url)) {
            return defaultValue;
        }

        try {
            URL _url = new URL(url);
            return _url.toString();
        } catch (Throwable th) {
            logger.info("Can not normalize url <" + url + ">", th);
            return defaultValue;
        }
    }

    /**
     * Fails with URISyntaxException on null or a malformed URL. Query values are decoded as UTF-8,
     * and repeated names keep all values in order.
     */
    public static Multimap<String, String> parseURLParams(final String url) throws URISyntaxException {
        if (url == null) {
            throw new URISyntaxException("null", "");
        }

        final List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(url), "UTF-8");

        final Multimap<String, String> paramsMap = ArrayListMultimap.create();
        for (NameValuePair nameValuePair : parameters) {
            paramsMap.put(nameValuePair.getName(), nameValuePair.getValue());
        }

        return paramsMap;
    }

    /**
     * Returns the first value for the name, or null when the map or the values are missing.
     */
    public static String getFirstParam(Multimap<String, String> parameters, String paramName) {
        if (parameters == null) {
            // nothing to do
            return null;
        }

        Collection<String> values = parameters.get(paramName);

        if (values != null && !values.isEmpty()) {
            return values.iterator().next();
        } else {
            return null;
        }
    }

    /**
     * This method validates a external url read-in from user input. Do not use it to validate our own URL-s (ones which are used in AJAX calls)
     */
    public static String validateExternalUrl(String url) {
        url = StringUtils.trimToNull(url);
        if (url == null) {
            return null;
        }

        if (isSafeExternalURL(url)) {
            return url;
        }

        if (!url.contains(":")) {
            url = "http://" + url; // we try with this URL as well
        }

        if (isSafeExternalURL(url)) { // we give it a second chance with the default protocol
            return url;
        }

        return null; // no more possiblities
    }

    private static boolean isSafeExternalURL(String url) {
        if (!isValidURL(url, /* strict check? */false)) {
            return false;
        }
        String scheme = URI.create(url).getScheme();
        return scheme != null && !"javascript".equalsIgnoreCase(scheme) && !"vbscript".equalsIgnoreCase(scheme)
                && !"data".equalsIgnoreCase(scheme);
    }

    /**
     * Non-strict mode only checks URI syntax. Strict mode also needs a scheme known to
     * java.net.URL.
     */
    public static boolean isValidURL(String url, boolean strict) {
        try {
            new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }

        if (strict) {
            try {
                URL u = new URL(url);
                u.toURI();
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }
}
