package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.filters.FilterManager;
import com.calsanix.jspwiki.parser.Heading;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.render.XHTMLRenderer;
import com.calsanix.jspwiki.search.CodeBeamerSearchProvider;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.text.html.HtmlUtils;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.hook.AbsoluteUrlToInterwikiReferenceConverterHook;
import com.oblavel.codebeamer.wiki.hook.MarkupChange;
import com.oblavel.codebeamer.wiki.hook.PageNameReferenceToPageIdReferenceConverterHook;
import com.oblavel.codebeamer.wiki.hook.RelativeUrlToAbsoluteUrlConverterHook;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;
import com.oblavel.codebeamer.wiki.hook.WikiReferenceAnalyzerHook;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is a service class that has methods to do various processing at various "stages" of the
 * wiki lifecycle like saving, previewing, transforming to HTML, etc...
 */
public class WikiMarkupProcessor {
	
	private static final Logger log = Logger.getLogger(WikiMarkupProcessor.class);

	/**
	 * This value represents the "flat" format of wiki. Flat format wiki content's html content is
	 * its HTML-escaped text.
	 */
	public static final String TEXT_TYPE_FLAT = "";

	/**
	 * This value represents the html format of wiki. HTML format wiki content's html content has to
	 * be sanitized to remove unwanted html tags.
	 */
	public static final String TEXT_TYPE_HTML = "H";

	/**
	 * This value represents the wiki format of wiki. WIKI format wiki content's html is generated
	 * from its textual content by the Java Wiki Engine.
	 */
	public static final String TEXT_TYPE_WIKI = "W";


	/** The singleton instance of this class. */
	private static WikiMarkupProcessor instance = new WikiMarkupProcessor();

	/** Dao object for updating internal references */
	private EntityReferenceDao entityReferenceDao;

	protected WikiMarkupProcessor() {
	}
	
	/**
	 * Gets the singleton instance of this class.
	 *
	 * @return the singleton instance of this class
	 */
	public static WikiMarkupProcessor getInstance() {
		return instance;
	}

	/**
	 * Returns true if the wiki content's format is WIKI.
	 *
	 * @param wikiContentType wikiPage format identifier
	 * @return true if the wiki content's format is WIKI
	 */
	public boolean isWikiFormat(final String wikiContentType) {
		return TEXT_TYPE_WIKI.equalsIgnoreCase(StringUtils.left(wikiContentType, 1));
	}
	
	/**
	 * Gets the processed markup of the given wiki before previewing.
	 *
	 * @param request
	 * @param markupToValidate markup to validate
	 * @param wikiContextForUpdateReferenceInformation context of the updated wiki page which provides reference information
	 * @return the processed markup of the given wiki markup before previewing
	 */
	public String processBeforePreviewing(final HttpServletRequest request, String markupToValidate, final CodeBeamerWikiContext wikiContextForUpdateReferenceInformation) {
		return processBeforePreviewingOrSaving(request, markupToValidate, wikiContextForUpdateReferenceInformation, true);
	}

	/**
	 * Gets the processed markup of the given wiki before saving it to database.
	 * <p>
	 * This method will rewrite absolute URLs to interwiki references.
	 * </p>
	 *
	 * @param request
	 * @param markupToValidate markup to process
	 * @param wikiContextForUpdateReferenceInformation context of the updated wiki page which provides reference information
	 * @return the processed markup of the given wiki markup before saving
	 */
	public String processBeforeSaving(final HttpServletRequest request, String markupToValidate, final CodeBeamerWikiContext wikiContextForUpdateReferenceInformation) {
		return processBeforeSaving(request, markupToValidate, wikiContextForUpdateReferenceInformation, true);
	}

	/**
	 * Gets the processed markup of the given wiki before saving it to database.
	 * <p>
	 * This method will rewrite absolute URLs to interwiki references.
	 * </p>
	 *
	 * @param request
	 * @param markupToValidate markup to process
	 * @param wikiContextForUpdateReferenceInformation context of the updated wiki page which provides reference information
	 * @param createReferenceURLs whether convert relative / absolute URL to wiki-reference
	 * @return the processed markup of the given wiki markup before saving
	 */
	public String processBeforeSaving(final HttpServletRequest request, String markupToValidate, final CodeBeamerWikiContext wikiContextForUpdateReferenceInformation, final boolean createReferenceURLs) {
		return processBeforePreviewingOrSaving(request, markupToValidate, wikiContextForUpdateReferenceInformation, createReferenceURLs);
	}
	
/******************************************************************************************
 * Implementation of methods
 ******************************************************************************************/

	/**
	 * Implementation of methods which are needed before saving as well as before previewing.
	 *
	 * @param request All possible information for the current request
	 * @param markupToValidate
	 * @param wikiContextForUpdateReferenceInformation
	 * @param createReferenceURLs
	 * @return the processed markup of the given wiki before previewing or saving
	 */
	protected String processBeforePreviewingOrSaving(final HttpServletRequest request, String markupToValidate, final CodeBeamerWikiContext wikiContextForUpdateReferenceInformation, final boolean createReferenceURLs) {
		// Blank or null markup is returned unchanged, so a null input stays null here instead of
		// becoming the empty string that stripNonValidXMLCharacters would produce.
		if (StringUtils.isBlank(markupToValidate)) {
			return markupToValidate;
		}

		// Characters outside the XML 1.0 ranges are removed before parsing, so the parser and
		// every later stage see only XML-safe text.
		markupToValidate = WikiUtils.stripNonValidXMLCharacters(markupToValidate);

		if (createReferenceURLs) {
			AbsoluteUrlToInterwikiReferenceConverterHook absoluteUrlToInterwikiReferenceConverterHook = new AbsoluteUrlToInterwikiReferenceConverterHook();
			PageNameReferenceToPageIdReferenceConverterHook pageNameReferenceToPageIdReferenceConverterHook = new PageNameReferenceToPageIdReferenceConverterHook();

			try {
				// This parse runs only so the two hooks can record their changes; the parser's own
				// output is discarded, and the markup is rewritten afterwards from the recorded
				// changes.
				CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContextForUpdateReferenceInformation, new StringReader(markupToValidate));
				parser.addExternalLinkHook(absoluteUrlToInterwikiReferenceConverterHook);
				parser.addLocalLinkHook(pageNameReferenceToPageIdReferenceConverterHook);
				// References are not resolved here because this pass only needs to detect links in
				// the markup.
				parser.setResolveReferences(false);
				parser.parse();
			} catch (Exception ex) {
				log.error("Exception while processing wiki markup before saving", ex);
			}

			// The external-link changes and the page-name changes are merged into one set, so both
			// kinds of rewrite are applied to the markup in a single call.
			Set<MarkupChange> markupChanges = absoluteUrlToInterwikiReferenceConverterHook.getChanges();
			markupChanges.addAll(pageNameReferenceToPageIdReferenceConverterHook.getChanges());
			log.info("Applying " + markupChanges.size() + " wiki markup change(s)...");
			markupToValidate = WikiHookUtils.applyMarkupChanges(markupToValidate, markupChanges);
		}

		if (log.isDebugEnabled()) {
			log.debug("Wiki markup after processing: <" + markupToValidate + ">");
		}

		return markupToValidate;
	}

	/** Implementation of methods which are needed when copying entities */
	public String processAfterCopying(final String oldMarkup, final Map<Integer, WikiPageDto> lookupMap,
			final Map<WikiPageDto, WikiPageDto> replacementMap) {

		// Plain page references are rewritten first, then TableOfContents bodies; each step works
		// on the previous step's output.
		String newMarkup = replaceWikiPageReferences(oldMarkup, lookupMap, replacementMap);
		newMarkup = replaceTableOfContentsReferences(newMarkup, lookupMap, replacementMap);

		return newMarkup;
	}

	/**
	 * Implementation of methods which are needed after saving.
	 *
	 * @param request All possible information for the current request
	 * @param markupToSave
	 * @param wikiContextForUpdateReferenceInformation context of the saved wiki owner
	 */
	public void processAfterSaving(HttpServletRequest request, final String markupToSave, final CodeBeamerWikiContext wikiContextForUpdateReferenceInformation) {
		if (StringUtils.isBlank(markupToSave)) {
			return;
		}

		// References are stored against the owner's type and id, so without an id there is no key
		// to store them under and nothing is written.
		IdentifiableDto owner = wikiContextForUpdateReferenceInformation.getOwner();
		if (owner == null || owner.getId() == null) {
			log.error("Owner ID must be set when saving its references");
			return;
		}

		// Collect the internal and external references found in the markup
		Set<ReferenceDto> registeredReferences = null;
		WikiReferenceAnalyzerHook wikiReferenceAnalyzerHook = new WikiReferenceAnalyzerHook();

		try {
			CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContextForUpdateReferenceInformation, new StringReader(markupToSave));
			parser.addExternalLinkHook(wikiReferenceAnalyzerHook);
			parser.setResolveReferences(false);
			parser.parse();

			// Holders without a reference are skipped, and the set removes duplicate targets
			// before any rows are built.
			if (parser.getReferences() != null) {
				registeredReferences = new HashSet<ReferenceDto>(parser.getReferences().size());
				for (ReferenceHolderDto holder : parser.getReferences()) {
					if (holder.getReference() != null) {
						registeredReferences.add(holder.getReference());
					}
				}
			}
		} catch (Exception ex) {
			log.error("Exception while processing wiki markup after saving", ex);
		}

		ReferenceDto from = new ReferenceDto(WikiUtils.objectToGroupType(owner), owner.getId());
		// When neither internal nor external references exist, an empty list is still passed on,
		// so the owner's stored references are replaced by nothing.
		List<EntityReferenceDto> entityReferences = Collections.<EntityReferenceDto>emptyList();
		if (registeredReferences != null || !wikiReferenceAnalyzerHook.getExternalReferences().isEmpty()) {
			// The list is sized up front; for example, 3 internal plus 2 external references gives
			// a capacity of 5.
			entityReferences = new ArrayList<EntityReferenceDto>((registeredReferences != null ? registeredReferences.size() : 0) + wikiReferenceAnalyzerHook.getExternalReferences().size());
			if(registeredReferences != null) {
				for (ReferenceDto to : registeredReferences) {
					entityReferences.add(new EntityReferenceDto(from, to));
				}
			}
			if(wikiReferenceAnalyzerHook.getExternalReferences() != null) {
				for (String url : wikiReferenceAnalyzerHook.getExternalReferences()) {
					entityReferences.add(new EntityReferenceDto(from, url));
				}
			}
		}

		log.info("Updating wiki reference information... " + entityReferences.size() + " reference(s) for " + owner);
		// The whole reference set for this owner is passed in one call, keyed by its group type
		// and id.
		entityReferenceDao.setEntityReferences(from.getTypeId(), from.getId(), entityReferences);
	}

	/**
	 * Transforms the given wiki markup representation of the document to an HTML representation of
	 * the document.
	 * @param wikiMarkup
	 * @param wikiMarkupFormat
	 * @return the resulting HTML document
	 */
	public String transformToHtml(final String wikiMarkup, final String wikiMarkupFormat) {
		return transformToHtml(null, wikiMarkup, wikiMarkupFormat, true);
	}

	/**
	 * Transforms the given wiki markup representation of the document to an HTML representation of
	 * the document.
	 * @param wikiMarkup
	 * @param wikiMarkupFormat
	 * @return the resulting HTML document
	 */
	public String transformToHtml(final HttpServletRequest request, final String wikiMarkup, final String wikiMarkupFormat) {
		return transformToHtml(request, wikiMarkup, wikiMarkupFormat, true);
	}

	
	/**
	 * Transforms the given wiki markup representation of the document to an HTML representation of
	 * the document.
	 *
	 * @param wikiMarkup
	 * @param wikiMarkupFormat
	 * @param resolveRelativeToAbsolute when possible, resolve the relative URI to absolute URL using
	 *            the server base URI from the WikiContext
	 * @return the resulting HTML document
	 */
	public String transformToHtml(final HttpServletRequest request, final String wikiMarkup, final String wikiMarkupFormat, final boolean resolveRelativeToAbsolute) {
		return transformToHtml(request, wikiMarkup, wikiMarkupFormat, resolveRelativeToAbsolute, false, null, null, null);
	}
	
	/**
	 * Transforms the given wiki markup representation of the document to an HTML representation of
	 * the document.
	 *
	 * @param wikiMarkup
	 * @param wikiMarkupFormat
	 * @param resolveRelativeToAbsolute when possible, resolve the relative URI to absolute URL
	 * @param contextProject the project whose wiki is currently transformed
	 * @param loggedInUser the {@link UserDto} of the logged in user
	 * @return the resulting HTML document
	 */
	public String transformToHtml(final String wikiMarkup, final String wikiMarkupFormat, final boolean resolveRelativeToAbsolute, final ProjectDto contextProject, final UserDto loggedInUser) {
		return transformToHtml(null, wikiMarkup, wikiMarkupFormat, resolveRelativeToAbsolute, false, contextProject, null, loggedInUser);
	}

	/**
	 * Transforms the given wiki markup representation of the document to an HTML representation of
	 * the document.
	 * 
	 */
	public String transformToHtml(final HttpServletRequest request, final String wikiMarkup, final String wikiMarkupFormat, final boolean resolveRelativeToAbsolute, final ProjectDto contextProject, final UserDto loggedInUser) {
		return transformToHtml(request, wikiMarkup, wikiMarkupFormat, resolveRelativeToAbsolute, false, contextProject, null, loggedInUser);
	}

	/**
	 * Transforms the given wiki markup representation of the document to an HTML representation of
	 * the document.
	 * 
	 */
	public String transformToHtml(final HttpServletRequest request, final String wikiMarkup, final String wikiMarkupFormat, final boolean resolveRelativeToAbsolute, final WikiPageDto contextWikiPage, final UserDto loggedInUser) {
		return transformToHtml(request, wikiMarkup, wikiMarkupFormat, resolveRelativeToAbsolute, false, contextWikiPage.getProject(), contextWikiPage, loggedInUser);
	}

	/**
	 * Transforms the given wiki markup representation of the document to an HTML representation of
	 * the document.
	 * 
	 */
	public String transformToHtml(final HttpServletRequest request, final String wikiMarkup, final String wikiMarkupFormat, final boolean resolveRelativeToAbsolute, final boolean renderEditSectionLinks, final WikiPageDto contextWikiPage, final UserDto loggedInUser) {
		return transformToHtml(request, wikiMarkup, wikiMarkupFormat, resolveRelativeToAbsolute, renderEditSectionLinks, contextWikiPage.getProject(), contextWikiPage, loggedInUser);
	}
	
	/**
	 * Transforms wiki markup representation of the document to html representation of the document.
	 * 
	 * @param wikiMarkup Wiki markup of the document.
	 * @param wikiMarkupFormat format of document
	 * @param resolveRelativeToAbsolute when possible, resolve the relative URI to absolute URL
	 *            using the server base URI from the WikiContext
	 * @param renderEditSectionLinks If set then for each each section in the wiki there are edit
	 *            links before the section.
	 * @param contextProject the project whose wiki is currently transformed
	 * @param contextWikiPage physical page which provides context information too
	 * @param loggedInUser the {@link UserDto} of the logged in user
	 * @return the resulting HTML document
	 */
	protected String transformToHtml(final HttpServletRequest request, final String wikiMarkup, final String wikiMarkupFormat, final boolean resolveRelativeToAbsolute, final boolean renderEditSectionLinks,
			final ProjectDto contextProject, final WikiPageDto contextWikiPage, final UserDto loggedInUser) {

		if (StringUtils.isBlank(wikiMarkup)) {
			return "";
		}

		String html = wikiMarkup;
		// Only the first non-blank character of the format decides the handling, so "Wiki" and "w"
		// both count as wiki format.
		String wikiFormat = StringUtils.left(StringUtils.trim(wikiMarkupFormat), 1);
		// Flat text is HTML-escaped before "\n" becomes "<BR>", so the inserted tags are not
		// escaped themselves.
		if (StringUtils.isBlank(wikiFormat) || wikiFormat.equalsIgnoreCase("N") || wikiFormat.equalsIgnoreCase("")) {
			// no processing of the text is needed just escape it and replace each newline with <BR>
			html = StringEscapeUtils.escapeHtml(html);
			html = StringUtils.replace(html, "\n", "<BR>");
		} else if (isWikiFormat(wikiFormat)) {
			// The text was provided in the Jspwiki Format
			try {

				CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, contextProject, contextWikiPage, loggedInUser);
				// The pre- and post-translate filters run only when the engine variable is exactly
				// "true".
				boolean useFilters = "true".equals(wikiContext.getEngine().getVariable(wikiContext, "jspwiki.runFilters"));
				FilterManager filterManager = wikiContext.getEngine().getFilterManager();
				// The raw markup is stored in the context so code running during rendering can
				// read the fragment being rendered.
				wikiContext.setVariable("codebeamer.wikiMarkupFragment", wikiMarkup);

				if (resolveRelativeToAbsolute) {
					// External links are switched on, and the outlink image switched off, so that
					// rendered links can point to absolute URLs.
					wikiContext.setUseExternalLinks(true);
					wikiContext.setVariable("codebeamer.useOutlinkImage", Boolean.FALSE);
				}
				if (renderEditSectionLinks) {
					wikiContext.setVariable("codebeamer.renderEditSectionLinks", Boolean.TRUE);
				}

				if (useFilters) {
					// Pre-translate filters work on the markup, and post-translate filters work on
					// the rendered HTML, so the order around the parse matters.
					html = filterManager.doPreTranslateFiltering(wikiContext, html);
				}
				JSPWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new SafeXmlReader(html));
				if (resolveRelativeToAbsolute) {
					parser.addExternalLinkHook(new RelativeUrlToAbsoluteUrlConverterHook());
				}
				WikiDocument wikiDocument = parser.parse();
				XHTMLRenderer renderer = new XHTMLRenderer(wikiContext, wikiDocument);
				html = renderer.getString();

				if (useFilters) {
					html = filterManager.doPostTranslateFiltering(wikiContext, html);
				}
			} catch (Throwable ex) {
				log.error(ex.toString(), ex);

				// The error text is escaped so that exception messages cannot add markup to the
				// page.
				html = StringEscapeUtils.escapeHtml(wikiMarkup) + "<br /><pre>" + StringEscapeUtils.escapeHtml(ex.toString()) + "</pre>";
			}
		} else if (TEXT_TYPE_HTML.equalsIgnoreCase(wikiFormat)) {
			// HTML encoded wikiPage - just remove the unwanted tags
			html = HtmlUtils.dropSpecialHtmlTags(html);
		} else {
			// Unknown text type - don't change anything
		}
		return html;
	}

	/**
	 * Returns anchor name from section title.
	 * @param contextWikiPage Information about page containing the Section. 
	 * @param title Title of the Jspwiki section
	 * @return Anchor name
	 */
	public String getAnchorBySectionTitle(final WikiPageDto contextWikiPage, final String title) {

		// A context holding only the page is enough to build a parser whose heading-anchor logic
		// gives the same anchor names as normal rendering.
		WikiContext wikiContext = new CodeBeamerWikiContext(null, null, contextWikiPage, null);
		JSPWikiMarkupParser jspWikiMarkupParser = new JSPWikiMarkupParser(wikiContext, null);
		return jspWikiMarkupParser.makeHeadingAnchor(null, title, new Heading());
	}
	
	/**
	 * Logic to replace the simple wiki page references.
	 */
	static class WikiPageReferencesReplacementLogic implements RegexpUtils.IReplacementLogic {
		/**
		 * Maps old page ids to old pages; each old page is then looked up in replacementMap to
		 * find its copy.
		 */
		private Map<Integer, WikiPageDto> lookupMap;
		private Map<WikiPageDto, WikiPageDto> replacementMap;

		public WikiPageReferencesReplacementLogic(final Map<Integer, WikiPageDto> lookupMap, final Map<WikiPageDto, WikiPageDto> replacementMap) {
			this.lookupMap = lookupMap;
			this.replacementMap = replacementMap;

			// If no lookup map is given, one is built from the replaced pages, so replacementMap
			// must not be null here.
			if (lookupMap == null) {
				this.lookupMap = PersistenceUtils.createLookupMap(replacementMap.keySet());
			}
		}

		public String getReplacement(final Matcher matcher) {
			final String pageId = matcher.group(1);

			WikiPageDto oldPage = lookupMap.get(Integer.valueOf(pageId));
			if (oldPage != null) {
				WikiPageDto newPage = replacementMap.get(oldPage);

				if (newPage != null) {
					// Every occurrence of the id text within the whole match is replaced,
					// including the surrounding brackets and separators, not only the captured
					// group.
					final String replacement = matcher.group().replace(pageId, newPage.getId().toString());

					return replacement;
				}
			}

			// Returning null leaves the matched text unchanged, for unknown ids and for pages
			// without a replacement.
			return null;
		}
	}

	/**
	 * Replaces the detected simple WikiPage references with the replacements from the replacementMap.
	 *
	 * @param oldMarkup the markup to modify
	 * @param lookupMap see {@link PersistenceUtils#createLookupMap(java.util.Collection)}
	 * @param replacementMap a map containing the references to replace
	 * @return the updated markup text
	 */
	public static String replaceWikiPageReferences(final String oldMarkup, final Map<Integer, WikiPageDto> lookupMap, final Map<WikiPageDto, WikiPageDto> replacementMap) {
		// With nothing to replace, the markup is returned as it is, and no lookup map is built.
		if (replacementMap == null || replacementMap.isEmpty()) {
			return oldMarkup;
		}
		String newMarkup = RegexpUtils.replaceAllRegexpMatches(oldMarkup, WIKIPAGE_REFERENCE_PATTERN, new WikiPageReferencesReplacementLogic(lookupMap, replacementMap));

		return newMarkup;
	}

	/**
	 * Logic to replace table of contents references.
	 */
	static class TableOfContentsReplacementLogic implements RegexpUtils.IReplacementLogic {
		private Map<Integer, WikiPageDto> lookupMap;
		private Map<WikiPageDto, WikiPageDto> replacementMap;

		public TableOfContentsReplacementLogic(final Map<Integer, WikiPageDto> lookupMap, final Map<WikiPageDto, WikiPageDto> replacementMap) {
			this.lookupMap = lookupMap;
			this.replacementMap = replacementMap;

			if (lookupMap == null) {
				this.lookupMap = PersistenceUtils.createLookupMap(replacementMap.keySet());
			}
		}

		public String getReplacement(final Matcher matcher) {
			final String contents = matcher.group(1);

			if (StringUtils.isBlank(contents)) {
				return null;
			}

			try {
				Set<Integer> ids = new TreeSet<Integer>();
				Set<String> names = new TreeSet<String>();
				// The plugin body is split into numeric ids and names; only the ids are rewritten.
				CodeBeamerSearchProvider.parse(contents, ids, names);

				// Only ids of pages that are being replaced are kept, so other ids in the body
				// stay as they are.
				ids.retainAll(lookupMap.keySet());

				if (ids.isEmpty()) {
					return null;
				}

				String newContent = contents;

				Map<String, String> newIds = new HashMap<String, String>();
				for (Integer id : ids) {
					WikiPageDto newPage = replacementMap.get(lookupMap.get(id));
					if (newPage != null) {
						newIds.put(id.toString(), newPage.getId().toString());
					}
				}

				// The id lines of the body are replaced in a single pass, so each id is changed
				// at most once and never inside another number or a page name.
				Matcher idMatcher = Pattern.compile("(?m)^(\\s*)(\\d+)(?=\\s*$)").matcher(contents);
				StringBuffer buffer = new StringBuffer();
				while (idMatcher.find()) {
					String newId = newIds.get(idMatcher.group(2));
					idMatcher.appendReplacement(buffer, Matcher.quoteReplacement(idMatcher.group(1) + (newId != null ? newId : idMatcher.group(2))));
				}
				idMatcher.appendTail(buffer);
				newContent = buffer.toString();

				// If no replacement changed the body, the original match is kept.
				if (newContent.equals(contents)) {
					return null;
				}

				// The changed body is put back into the full match, so the plugin's header line is
				// left as it was.
				return matcher.group().replace(contents, newContent);
			} catch (Throwable ex) {
				// A parse failure in one TableOfContents block is logged, and that block is left
				// unchanged.
				log.warn("Failed replacing TableOfContents in '" + contents + ", because exception:", ex);
				return null;
			}

		}
	}
	
	/**
	 * Replaces the detected table of contents references with the replacements from the replacementMap.
	 *
	 * @param oldMarkup the markup to modify
	 * @param lookupMap see {@link PersistenceUtils#createLookupMap(java.util.Collection)}
	 * @param replacementMap a map containing the references to replace
	 * @return the updated markup text
	 */
	public static String replaceTableOfContentsReferences(String oldMarkup, final Map<Integer, WikiPageDto> lookupMap, final Map<WikiPageDto, WikiPageDto> replacementMap) {
		if (replacementMap == null || replacementMap.isEmpty()) {
			return oldMarkup;
		}
		String newMarkup = RegexpUtils.replaceAllRegexpMatches(oldMarkup, TABLE_OF_CONTENTS_PATTERN, new TableOfContentsReplacementLogic(lookupMap, replacementMap));

		return newMarkup;
	}

	/** Pattern to detect wiki page references */
	public static final Pattern WIKIPAGE_REFERENCE_PATTERN = Pattern.compile("[\\[\\|]\\s*WIKIPAGE\\s*:\\s*(\\d+)\\s*[#/\\|\\]]");

	/** This is used to detect table of contents fields */
	public static final Pattern TABLE_OF_CONTENTS_PATTERN = Pattern.compile("\\[\\{\\s*TableOfContents[^\\r\\n]*[\\r\\n]*([^\\}]*)\\}\\]");

	/**
	 * Must be set before processAfterSaving is called, which uses this DAO to store references.
	 */
	public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
		this.entityReferenceDao = entityReferenceDao;
	}
}
