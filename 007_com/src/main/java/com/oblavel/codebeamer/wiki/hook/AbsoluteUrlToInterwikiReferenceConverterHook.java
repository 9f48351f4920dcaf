/*
 * Turns an absolute URL under the codebeamer base URL into shorter wiki link markup, recorded as a
 * markup change rather than returned. If the inherited lookups give a key and an object id, the
 * link becomes TYPE:id, with an optional /revision and the URL's query string or anchor; otherwise
 * it becomes a CB: link relative to the base URL.
 */
package com.oblavel.codebeamer.wiki.hook;

import com.calsanix.jspwiki.WikiContext;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.utils.URLUtils;

import java.net.URISyntaxException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Converts an absolute url into an interwiki link if the url points at a codebeamer object,
 * otherwise into a "CB:" link relative to the codebeamer base url.
 */
public class AbsoluteUrlToInterwikiReferenceConverterHook extends AbstractInterwikiReferencesAwareHook {
	private static final String QUESTIONMARK = "?";
	private static final String HASHMARK = "#";

	public String mutate(WikiContext context, String source) {
		String baseUrl = Config.getCodeBeamerBaseUrl(true);
		// URLs outside the base URL are left alone and record no change.
		if (!source.startsWith(baseUrl)) {
			return source;
		}
		boolean replaced = false;
		String key = getInterwikiReferenceKey(context, source);
		if (key != null) {
			String interwikiReferenceType = getInterwikiReferenceType(context, key);
			// A null id skips the interwiki form and falls through to the CB: link below.
			Integer interwikiReferenceId = getInterwikiReferenceId(context, key, source);
			if (interwikiReferenceId != null) {
				// add interwiki link which points at codebeamer object
				if (interwikiReferenceType.equals("BUG") || interwikiReferenceType.equals("TASK")) {
					interwikiReferenceType = "ISSUE";
				}
				if (interwikiReferenceType.equals("NOTES")) {
					interwikiReferenceType = "NOTE";
				}
				// After the aliasing above, BUG and TASK both render as ISSUE and NOTES as NOTE,
				// so the buffer starts e.g. ISSUE:42.
				StringBuffer buffer = new StringBuffer();
				buffer.append(interwikiReferenceType);
				buffer.append(":");
				buffer.append(interwikiReferenceId);

				if ("ISSUE".equals(interwikiReferenceType)) {
					try {
						// Only ISSUE links carry a revision: the first revision parameter gives
						// e.g. ISSUE:42/3, and a parse failure just leaves it out.
						Multimap<String, String> parameters = URLUtils.parseURLParams(source);
						Collection<String> collection = parameters.get("revision");
						if (collection != null && !collection.isEmpty()) {
							String revision = collection.iterator().next();
							buffer.append("/");
							buffer.append(revision);
						}
					} catch (URISyntaxException e) {
						// ignore parameterless or erroneous URL
					}
				}		

                int questionMarkIndex = source.indexOf(QUESTIONMARK);
                int hashMarkIndex = source.indexOf(HASHMARK);

				boolean queryStringAppened = false;
				// The query is kept only when '?' comes before any '#'; everything after the first
				// '?' is copied, so '?a=1#b' appends '?a=1#b' and the anchor step is skipped.
				if (questionMarkIndex > -1 && (hashMarkIndex == -1 || hashMarkIndex > questionMarkIndex)) {
					String queryString = StringUtils.substringAfter(source, "?");
					if (StringUtils.isNotBlank(queryString)) {
						buffer.append(QUESTIONMARK);
						buffer.append(queryString);
						queryStringAppened = true;
					}
				}

                if (!queryStringAppened && hashMarkIndex > -1) {
                    String anchorPart = StringUtils.substringAfter(source, "#");
                    if (StringUtils.isNotBlank(anchorPart)) {
                        buffer.append(HASHMARK);
                        buffer.append(anchorPart);
                    }
                }

				addChange(context, buffer.toString());
				replaced = true;
			}
		}

		// Fallback: strip the base URL and unescape &amp;, so <base>x?a=1&amp;b=2 becomes
		// CB:x?a=1&b=2.
		if (!replaced) {
			// replace encoded ampersands with plain ones
			String requestUrl = StringUtils.removeStart(source, baseUrl);
			requestUrl = requestUrl.replaceAll("&amp;", "&");
			addChange(context, "CB:" + requestUrl);
		}
		// The source is returned unchanged; the rewrite reaches the text only through the recorded
		// change.
		return source;
	}


}
