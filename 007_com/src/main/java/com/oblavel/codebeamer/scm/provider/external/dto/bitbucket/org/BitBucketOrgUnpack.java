/*
 * Digs links.html.href out of a loosely typed links map. It returns "" whenever a level is
 * missing, empty or not a map. Example: {"html":{"href":"u"}} gives "u".
 */
package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.org;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class BitBucketOrgUnpack {

    private static final String HTML = "html";
    private static final String HREF = "href";

    public static String getHtmlLink(Map<String, Object> links) {
        if (MapUtils.isEmpty(links)) {
            return "";
        }
        if (null == links.get(HTML)) {
            return "";
        }
        // The html entry must be a Map before the cast. A string or list there yields "" instead
        // of a ClassCastException.
        if (!(Map.class.isAssignableFrom(links.get(HTML).getClass()))) {
            return "";
        }

        Map<String, String> html = (Map<String, String>) links.get(HTML);
        if (MapUtils.isEmpty(html)) {
            return "";
        }
        if (null == html.get(HREF)) {
            return "";
        }

        return html.get(HREF);
    }
}
