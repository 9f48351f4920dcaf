package com.oblavel.codebeamer.controller.importexport;

import com.Ostermiller.util.MD5;
import com.google.common.base.Function;
import com.google.common.eventbus.Subscribe;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.text.html.HTMLParsingUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Helper class to fix the links between exported entities.
 * <p>
 * Links in the exported html pointing to the codeBeamer base url of an exported entity are rewritten
 * into local anchors, so they can be followed inside the exported document.
 * <p>
 * Usage:
 * <pre>
 *  Collection&lt;T&gt; entities = ...; //list of entities exported
 *  Integer baselineId = ...; //the baseline id or null
 *  RewriteHTMLLinksBetweenEntities&lt;T&gt; rewriter = new RewriteHTMLLinksBetweenEntities&lt;T&gt;(entities, baselineId);
 *  outputString = rewriter.apply(outputString);
 * </pre>
 * The idea is to rewrite href attributes pointing to an exported entity into <code>#anchor</code> hrefs,
 * where the anchor is built by {@link #getAnchor(Integer, ReferableDto, String)}.
 */
public class RewriteHTMLLinksBetweenEntities<T> implements Function<String, String> {

	private static final Logger logger = Logger.getLogger(RewriteHTMLLinksBetweenEntities.class);

	private final Collection<T> entities;

	private String baseUrl = null;

	private Integer baselineId;

	public RewriteHTMLLinksBetweenEntities(Collection<T> entities, Integer baselineId) {
		this.entities = entities;
		this.baselineId = baselineId;
	}

	/**
	 * Rewrites links inside the html to entities in the exported document.
	 * The modified html is returned. If an exception happens the html rewritten so far is returned.
	 */
	@Override
	@Nullable
	public String apply(@Nullable String html) {
		//do not spend time when there is no data
		if (StringUtils.isEmpty(html)) {
			return html;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Finding links' hrefs in html: <" + html + ">");
		}
		try {
			Set<String> hrefs = HTMLParsingUtils.findAttributesInHTMLBySelector(html, "a[href]", "href");
			if (logger.isDebugEnabled()) {
				logger.debug("Links with hrefs found:" + hrefs);
			}
			if (!hrefs.isEmpty()) {
				String base = getBaseUrl();
				for(String href : hrefs) {
					href = StringUtils.trimToEmpty(href);
					// Only hrefs under the base url are candidates; relative or foreign links are
					// left as they are.
					if (href.startsWith(base)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Href looks like a local CB url:" + href);
						}
						String anchor = null;
						// The fragment is cut off before matching the entity and kept, so it
						// becomes the prefix of the generated anchor.
						int anchorIdx = href.indexOf("#");
						String hrefWithoutAnchor = href;
						if (anchorIdx != -1) {
							anchor = href.substring(anchorIdx + 1);
							hrefWithoutAnchor = href.substring(0, anchorIdx);
						}
						ReferableDto referenced = findEntityForHref(hrefWithoutAnchor, base);
						if (referenced != null) {
							if (logger.isDebugEnabled()) {
								logger.debug("Referenced entity is found between the exported entities:" + referenced);
							}

							String hrefReplacement = "#" + getAnchor(baselineId, referenced, anchor);
							// The html is rewritten once per distinct href; each pass scans the
							// whole current html, so hrefs already turned into "#..." anchors no
							// longer start with the base url and are not touched again.
							html = rewriteLinksToEntity(html, href, hrefReplacement);
						}
					}
				}
			}
		} catch (Throwable th) {
			logger.warn("Can not find/rewrite links between entites", th);
		}
		return html;
	}

	public String getBaseUrl() {
	    if (baseUrl == null) {
	    	// Without an explicit base url the configured codeBeamer base url is read on every
	    	// call.
	    	return Config.getCodeBeamerBaseUrl(true);
	    } else {
	    	return baseUrl;
	    }
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public RewriteHTMLLinksBetweenEntities<T> setBaseUrl(String baseUrl) {
	    this.baseUrl = baseUrl;

	    return this;
	}

	public static final String EXTERNAL_LINK_CSS_CLASS = "externalLink";

	/**
	 * Uses a regexp to naively find links in html code and compares the link with the original href.
	 * If they are equal then change the href in the original string to the href replacement. The original href can not be used by regexp since it can hold regexp syntax.
	 * @param html to look into for links pointing to the href
	 * @param href the original href to look for
	 * @param hrefReplacement the replacement, no need to escape it
	 * @return the modified html
	 */
	private String rewriteLinksToEntity(String html, String href, String hrefReplacement) {
		//this is quite an open regexp, but should do because this is not html parsing:
		Pattern findLink = Pattern.compile("<a.*?href.*?=.*?['\"](.*?)['\"].*?>");
		StringBuffer buf = new StringBuffer();

		Matcher matcher = findLink.matcher(html);
		while (matcher.find()) {
			String replacement = matcher.group();


			//these links should not be transformed into links pointing to inside the document:
			if (replacement.contains(EXTERNAL_LINK_CSS_CLASS)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Not rewriting link because it is marked as " + EXTERNAL_LINK_CSS_CLASS + ", link: <" + replacement + ">");
				}
			} else if (matcher.groupCount() >= 1) {
				String hrefFound = matcher.group(1);

				if (href.equals(hrefFound)) {
					// Group offsets are absolute in the html, so they are shifted by the match
					// start to become offsets inside the matched tag text before overlaying only
					// the href value.
					int start = matcher.start(1) - matcher.start();
					int end = matcher.end(1) - matcher.start();
					replacement = StringUtils.overlay(replacement,  hrefReplacement, start, end);
				}
			}
			// The replacement is quoted so that '$' or '\' in the html or the new href are copied
			// literally instead of read as group references.
			matcher.appendReplacement(buf, Matcher.quoteReplacement(replacement));
		}

		matcher.appendTail(buf);
		return buf.toString();
	}

	private ReferableDto findEntityForHref(String href, String _baseUrl) {
		for(T ent : entities) {
			// Entities that are not ReferableDto have no url and are skipped.
			if (ent instanceof ReferableDto) {
				ReferableDto referable = (ReferableDto)ent;
				String entityUrl = _baseUrl + referable.getUrlLink();
				// An href matches an entity when it equals the entity url exactly or continues
				// with a query string; a longer path sharing the same prefix does not match.
				if (href.equals(entityUrl) || href.startsWith(entityUrl + "?")) {
					return referable;
				}
			}
		}
		// No exported entity matches, so the caller leaves the link untouched.
		return null;
	}

	/**
	 * Builds the anchor name from the given anchor and the interwiki link of the entity, shortened if too long.
	 */
	public static String getAnchor(final Integer baselineId, ReferableDto referable, String anchor) {
		StringBuffer buf = new StringBuffer(100);
		// A blank anchor adds nothing, so with no entity either the result is empty.
		anchor = StringUtils.trimToNull(anchor);
		if (anchor != null) {
			buf.append(anchor);
		}
		if (referable != null) {
			LinkProvider linkProvider = new LinkProvider() {
				@Override
				protected boolean isLinksVersioned() {
					// With a baseline the interwiki link is versioned with the baseline id as
					// revision, so anchors differ between baseline and head exports.
					return baselineId != null;
				}

				@Override
				protected Integer getRevision() {
					return baselineId;
				}
			};

			String link = linkProvider.getInterwikiLink(referable);
			buf.append(link);
		}
		String result = buf.toString();
		// The same shortening is applied when writing anchors and when rewriting links, so both
		// sides produce identical names.
		return shortenAnchor(result);
	}

	/**
	 * Returns with the possibly shortened anchor.<br>
	 * Anchors longer than 40 characters are truncated and completed with the first 8 characters of their MD5 hash.
	 */
	public static String shortenAnchor(String anchor) {
		if (anchor.length() > 40) {
			String hash = MD5.getHashString(anchor).substring(0, 8);
			//39 - hash.length() chars of the anchor + hash
			anchor = anchor.substring(0, 39 - hash.length()) + hash;
		}
		return anchor;
	}

	/**
	 * Parser event listener which finds the heading elements during the rendering and adds anchors after them
	 * such that when a link to these heading elements is encountered, then it jumps into the correct location.
	 */
	public static class ParserEventListener {

		private Integer baselineId;

		public ParserEventListener(final Integer baselineId) {
			this.baselineId = baselineId;
		}

		/**
		 * Add an anchor after the &lt;h1..6&gt; elements to make it possible to reference these directly from
		 * outside of the document.
		 */
		@Subscribe
		public void addAnchorsToHeadingElements(CodeBeamerWikiMarkupParser.HeadingFoundEvent headingFoundEvent) {
			Element headingElement = headingFoundEvent.headingElement;
			if (headingElement != null) {
				String anchor = headingElement.getAttributeValue("id");
				if (anchor != null) {
					CodeBeamerWikiMarkupParser parser = headingFoundEvent.parser;
					CodeBeamerWikiContext wikiContext = parser.getCodeBeamerWikiContext();

					//first the plain anchor without entity:
					String simpleAnchor = getAnchor(baselineId, null, anchor);
					addAnchorToWiki(parser, simpleAnchor);

					//then one related to the given entity exported. This anchor should work in other documents as well as in the current one
					IdentifiableDto owner = wikiContext.getOwner();
					// The entity-specific anchor matches what apply() generates for links to this
					// entity's heading.
					if (owner != null && owner instanceof ReferableDto) {
						ReferableDto ref = (ReferableDto)owner;
						String entitySpecificAnchor = getAnchor(baselineId, ref, anchor);
						addAnchorToWiki(parser, entitySpecificAnchor);
					}
				}
			}
		}

		private void addAnchorToWiki(CodeBeamerWikiMarkupParser parser, String anchor) {
			// Blank anchors are not written, so no empty name attribute is produced.
			if (StringUtils.isBlank(anchor)) {
				return;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Adding anchor <" + anchor + "> to wiki document to allow linking/jumping between entities");
			}

			Element anchorLink = new Element("a");
			anchorLink.setAttribute("name", anchor);

			//adds the <a name="anchor"/>
			parser.pushElement(anchorLink);
			parser.popElement(anchorLink.getName());
		}
	}
}
