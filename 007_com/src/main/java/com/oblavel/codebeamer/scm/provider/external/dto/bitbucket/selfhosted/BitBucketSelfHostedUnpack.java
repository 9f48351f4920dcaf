/*
 * Reads links.self[0].href from a loosely typed links map. It returns "" when any level is
 * missing, empty or of the wrong type. Example: {"self":[{"href":"a"},{"href":"b"}]} gives "a",
 * because only the first entry is read.
 */
package com.oblavel.codebeamer.scm.provider.external.dto.bitbucket.selfhosted;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class BitBucketSelfHostedUnpack {

    private static final String SELF = "self";
    private static final String HREF = "href";

    @SuppressWarnings("unchecked")
    public static String getHtmlLink(Map<String, Object> links) {
        if (MapUtils.isEmpty(links)) {
            return "";
        }
        if (null == links.get(SELF)) {
            return "";
        }
        // Only an ArrayList passes this check, which is the type Jackson builds for untyped JSON
        // arrays. Any other List type yields "".
        if (!(ArrayList.class.isAssignableFrom(links.get(SELF).getClass()))) {
            return "";
        }

        ArrayList<Map<String, String>> self = (ArrayList<Map<String, String>>) links.get(SELF);

        if (self.isEmpty() || null == self.get(0)) {
            return "";
        }

        // Elements are checked as well, since the earlier cast is unchecked and an entry could be
        // a string.
        if(!(Map.class.isAssignableFrom(self.get(0).getClass()))) {
        	return "";
        }

        Map<String, String> html = self.get(0);
        if (MapUtils.isEmpty(html)) {
            return "";
        }
        if (null == html.get(HREF)) {
            return "";
        }

        return html.get(HREF);
    }
}
