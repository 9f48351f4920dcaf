package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.filters.FilterManager;
import com.calsanix.jspwiki.parser.Heading;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.render.XHTMLRenderer;
import com.calsanix.jspwiki.search.CodeBeamerSearchProvider;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.text.html.HtmlCleaner;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.hook.AbsoluteUrlToInterwikiReferenceConverterHook;
import com.oblavel.codebeamer.wiki.hook.AttachmentIdToArtifactIdConverterHook;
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

public class WikiMarkupProcessor {

	private static final Logger log = Logger.getLogger(WikiMarkupProcessor.class);

	public static final String CONTENT_ENCODING					= "UTF-8";
	public static final String REWRITE_LINKS_PARAM				= "rewriteInterwikiLinks";

	public static final String TEXT_TYPE_WIKI					= "W";

	/**
	 * Group 1 is the numeric id of a reference that starts with "[" or "|" and ends with "#", "/",
	 * "|" or "]", e.g. "[DOC:42|" yields "42".
	 */
	public static final Pattern WIKIPAGE_REFERENCE_PATTERN			= Pattern.compile("[\\[\\|]\\s*(?:WIKIPAGE|TAG|DOC|DIR|NOTE|REPORT)\\s*:\\s*(\\d+)\\s*[#/\\|\\]]");
	/**
	 * Group 1 is everything after the first line of a TableOfContents plugin call up to the
	 * closing brace, i.e. its parameter lines; it cannot contain a "}".
	 */
	public static final Pattern TABLE_OF_CONTENTS_PATTERN			= Pattern.compile("\\[\\{\\s*TableOfContents[^\\r\\n]*[\\r\\n]*([^\\}]*)\\}\\]");

	private EntityReferenceDao entityReferenceDao;

	private static WikiMarkupProcessor instance = new WikiMarkupProcessor();


	protected WikiMarkupProcessor() {
		// use getter
	}

	public static WikiMarkupProcessor getInstance() {
		return instance;
	}

	public boolean isWikiFormat(String format) {
		// Only the first letter of the format decides, case-insensitively; a null format is not
		// wiki.
		return TEXT_TYPE_WIKI.equalsIgnoreCase(StringUtils.left(format, 1));
	}

	/**
	 * Process wiki markup before showing a preview.
	 *
	 * @param request
	 * @param text
	 * @param wikiContext
	 */
	public String processBeforePreviewing(HttpServletRequest request, String text, CodeBeamerWikiContext wikiContext) {
		return processBeforePreviewingOrSaving(request, text, wikiContext, true);
	}

	/**
	 * Process wiki markup before saving.
	 *
	 * Note: absolute links are converted to interwiki format, unless the {@link #REWRITE_LINKS_PARAM} {@link HttpServletRequest} attribute is set to false.
	 *
	 * @param request
	 * @param text
	 * @param wikiContext
	 */
	public String processBeforeSaving(HttpServletRequest request, String text, CodeBeamerWikiContext wikiContext) {
		// The attribute is compared by its string form, so only "true" in any case enables
		// rewriting; without the attribute rewriting is on.
		Object rewriteLinks = request != null ? request.getAttribute(REWRITE_LINKS_PARAM) : null;
		return processBeforeSaving(request, text, wikiContext, rewriteLinks != null ? Boolean.parseBoolean(rewriteLinks.toString()) : true);
	}

	/**
	 * Process wiki markup before saving.
	 *
	 * Note: you can use this method to turn off absolute link replacement, eg. for cases, where WikiMarkupProcessor is called upon saving hard coded wiki content.
	 *        In such case absolute links should NOT be replaced to interwiki syntax.
	 *
	 * @param request
	 * @param text
	 * @param wikiContext
	 */
	public String processBeforeSaving(HttpServletRequest request, String text, CodeBeamerWikiContext wikiContext, boolean rewriteLinks) {
		return processBeforePreviewingOrSaving(request, text, wikiContext, rewriteLinks);
	}

	protected String processBeforePreviewingOrSaving(HttpServletRequest request, String text, CodeBeamerWikiContext wikiContext, boolean rewriteLinks) {
		if (StringUtils.isBlank(text)) {
			return text;
		}

		// Filtering happens before any parsing so the hooks record changes against the same text
		// that applyMarkupChanges later edits.
		text = SafeXmlReader.filter(text);

		if (rewriteLinks){
			AbsoluteUrlToInterwikiReferenceConverterHook absoluteUrlToInterwikiReferenceConverterHook =  new AbsoluteUrlToInterwikiReferenceConverterHook();

			PageNameReferenceToPageIdReferenceConverterHook pageNameReferenceToPageIdReferenceConverterHook = new PageNameReferenceToPageIdReferenceConverterHook();

			AttachmentIdToArtifactIdConverterHook attachmentIdToArtifactidConverterHook = null;
			try {
				final CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new StringReader(text));

				parser.addExternalLinkHook(absoluteUrlToInterwikiReferenceConverterHook);

				// convert page name references to page id references
				parser.addLocalLinkHook(pageNameReferenceToPageIdReferenceConverterHook);

				// Replace old attachment/image references to new artifact id references.
				if (wikiContext.getOwner() instanceof ArtifactDto) {
					parser.addAttachmentLinkHook(attachmentIdToArtifactidConverterHook = new AttachmentIdToArtifactIdConverterHook());
				}

				// just detect and collect changes, no need to fully parse the markup
				parser.setResolveReferences(false);
				parser.parse();
			} catch (Exception ex) {
				log.error("Exception while processing wiki markup before saving", ex);
			}

			// All hook changes are merged into one set and applied in a single pass over the text.
			Set<MarkupChange> markupChanges = absoluteUrlToInterwikiReferenceConverterHook.getChanges();
			// existing page reference conversion
			markupChanges.addAll(pageNameReferenceToPageIdReferenceConverterHook.getChanges());
			// attachment conversion
			if (attachmentIdToArtifactidConverterHook != null) {
				markupChanges.addAll(attachmentIdToArtifactidConverterHook.getChanges());
			}

			log.info("Applying " + markupChanges.size() + " wiki markup change(s)...");

			text = WikiHookUtils.applyMarkupChanges(text, markupChanges);
		}

		if (log.isDebugEnabled()) {
			log.debug("Wiki markup after processing: <" + text + ">");
		}

		return text;
	}

	/**
	 * Process the wiki markup text after it has been copied (tracker, wiki home subtree, etc.).
	 *
	 * @param wikiContext
	 * @param field
	 * @param markup
	 * @param lookupMap
	 * @param replacementMap
	 * @param entityReferences the entity references found in the processed markup are added to this list
	 */
	public String processAfterCopying(CodeBeamerWikiContext wikiContext, int field, String markup, Map<Integer, ? extends ArtifactDto> lookupMap, Map<? extends ArtifactDto, ? extends ArtifactDto> replacementMap, List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences) {
		// Page references are remapped before the table of contents, and references are collected
		// from the fully remapped markup so they point at the copies.
		String processed = replaceWikiPageReferences(markup, lookupMap, replacementMap);
		processed = replaceTableOfContentsReferences(processed, lookupMap, replacementMap);
		entityReferences.addAll(getReferences(wikiContext, field, processed));

		return processed;
	}

	/**
	 * Searches and returns with the outgoing references (absolute and relative references) from the given wiki markup if any.
	 * ALso resolves the references (internal relative references).
	 *
	 * @param wikiContext the wiki context
	 * @param field the field
	 * @param markup the markup
	 * @return
	 */
	public List<EntityReferenceDto<ReferableDto, ReferableDto>> getReferences(CodeBeamerWikiContext wikiContext, int field, String markup) {
		// An empty immutable list is returned when nothing is found, so callers must not add to
		// the result in that case.
		List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences = Collections.emptyList();

		if (StringUtils.isBlank(markup)) {
			return entityReferences; // no markup means no references
		}

		IdentifiableDto owner = wikiContext != null ? wikiContext.getOwner() : null;
		// References are stored against the owner, so an owner without id yields no references at
		// all.
		if (owner == null || owner.getId() == null) {
			log.warn("Owner ID must be set when saving its references");
			return entityReferences; // cannot process references if artifact is not set
		}

		Set<ReferenceDto<?>> references = null;

		WikiReferenceAnalyzerHook wikiReferenceAnalyzerHook = new WikiReferenceAnalyzerHook();
		try {
			final CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new StringReader(markup));
			// add and set as external link hook, because we need to analyze the external links.
			parser.addExternalLinkHook(wikiReferenceAnalyzerHook);

			// relative references are resolved below
			parser.setResolveReferences(false);

			parser.parse();

			// if references are found
			if (parser.getReferences() != null) {
				// as resolve has been turned off, we have to resolve WIKI page references
				List<WikiPageManager.RelativeReference<?>> relativeReferences = new ArrayList<WikiPageManager.RelativeReference<?>>();
				for (ReferenceHolderDto<?> holder : parser.getReferences()) {
					ReferenceDto<?> target = holder.getReference();
					if (target instanceof WikiPageManager.RelativeReference<?>) {
						relativeReferences.add((WikiPageManager.RelativeReference<?>) target);
					}
				}

				// Relative page references are resolved in one batch after parsing because
				// resolution was switched off in the parser.
				EntityCache.getInstance(null).resolve(relativeReferences, false);

				// get the resolved references
				references = new HashSet<ReferenceDto<?>>(parser.getReferences().size());
				for (ReferenceHolderDto<?> holder : parser.getReferences()) {
					// skip invalid elements
					if (holder.getReference() != null) {
						references.add(holder.getReference());
					}
				}
			}
		} catch (Exception ex) {
			log.error("Exception while processing wiki markup after saving", ex);
		}

		// Built only after the owner id check above, so the source of each reference always has an
		// id.
		ReferenceDto<ReferableDto> from = new ReferenceDto<ReferableDto>(WikiUtils.objectToGroupType(owner), owner.getId());

		if (references != null || !wikiReferenceAnalyzerHook.getExternalReferences().isEmpty()) {
			entityReferences = new ArrayList<EntityReferenceDto<ReferableDto, ReferableDto>>( (references != null ? references.size() : 0) + wikiReferenceAnalyzerHook.getExternalReferences().size());

			if (references != null) {
				for (ReferenceDto<?> to : references) {
						entityReferences.add(new EntityReferenceDto<ReferableDto, ReferableDto>(
                            from,
                            field,
                            to));
				}
			}

			if (wikiReferenceAnalyzerHook.getExternalReferences() != null) {
				for (String url : wikiReferenceAnalyzerHook.getExternalReferences()) {
					entityReferences.add(new EntityReferenceDto<ReferableDto, ReferableDto>(
							from,
							field,
							url));
				}
			}
		}

		return entityReferences;
	}

	/**
	 * Should be called after a version is successfully saved.
	 *
	 * Finds and parses outgoing references (absolute and relative references) from the given wiki markup if any,
	 * and stores them for the given field of the owner.
	 *
	 * @param field the field of the entity
	 * @param text the wiki markup
	 */
	public void processAfterSaving(HttpServletRequest request, int field, String text, CodeBeamerWikiContext wikiContext) {
		ReferenceDto<? extends ReferableDto> owner = null;
		List<Integer> fieldId = Collections.singletonList(field);

		List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences = getReferences(wikiContext, field, text);
		// The source is taken from the first reference when present; otherwise it is rebuilt from
		// the owner so existing references for this field are still replaced with an empty list.
		if (entityReferences != null && entityReferences.size() > 0) {
			// get the "from" part of the reference to the field
			owner = entityReferences.get(0).getFrom();
		} else if (wikiContext != null && wikiContext.getOwner() != null && wikiContext.getOwner().getId() != null) {
			// owner case
			owner = new ReferenceDto<ReferableDto>(WikiUtils.objectToGroupType(wikiContext.getOwner()), wikiContext.getOwner().getId());
		}

		log.info("Updating wiki reference information... " + entityReferences.size() + " reference(s) for " + owner);

		// Stored for this single field only; an owner that stays null is passed through unchanged.
		entityReferenceDao.setEntityReferences(owner, fieldId, entityReferences);
	}

	public String transformToHtml(String text, String format) {
		return transformToHtml(null, text, format, true);
	}

	public String transformToHtml(HttpServletRequest request, String text, String format) {
		return transformToHtml(request, text, format, true);
	}

	public String transformToHtml(HttpServletRequest request, String text, String format, boolean resolveRelativeToAbsolute) {
		return transformToHtml(request, text, format, resolveRelativeToAbsolute, false, (ProjectDto)null, null, null);
	}

	public String transformToHtml(String text, String format, boolean resolveRelativeToAbsolute, ProjectDto project, UserDto user) {
		return transformToHtml(null, text, format, resolveRelativeToAbsolute, false, project, null, user);
	}

	public String transformToHtml(HttpServletRequest request, String text, String format, boolean resolveRelativeToAbsolute, ProjectDto project, UserDto user) {
		return transformToHtml(request, text, format, resolveRelativeToAbsolute, false, project, null, user);
	}

	public String transformToHtml(HttpServletRequest request, String text, String format, boolean resolveRelativeToAbsolute, WikiPageDto wikiPage, UserDto user) {
		// The page must not be null here, unlike the overload that also takes the edit-section
		// flag.
		return transformToHtml(request, text, format, resolveRelativeToAbsolute, false, wikiPage.getProject(), wikiPage, user);
	}

	public String transformToHtml(HttpServletRequest request, String text, String format, boolean resolveRelativeToAbsolute, boolean renderEditSectionLinks, WikiPageDto wikiPage, UserDto user) {
		return transformToHtml(request, text, format, resolveRelativeToAbsolute, renderEditSectionLinks, wikiPage == null ? null : wikiPage.getProject(), wikiPage, user);
	}

	public String transformToHtml(
		HttpServletRequest request,
		String text,
		String format,
		boolean resolveRelativeToAbsolute,
		boolean renderEditSectionLinks,
		ProjectDto project,
		IdentifiableDto owner,
		UserDto user) {

		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, owner, user);
		return transformToHtml(text, format, resolveRelativeToAbsolute, renderEditSectionLinks, wikiContext);
	}

	private final String CSS_CLASS_FOR_WIKI_CONTENT = "wikiContent"; // style class
	/**
	 * Transform wiki markup to HTML.
	 *
	 * @param text
	 * @param format
	 * @param resolveRelativeToAbsolute
	 * @param renderEditSectionLinks
	 * @param wikiContext
	 */
	public String transformToHtml(String text, String format, boolean resolveRelativeToAbsolute, boolean renderEditSectionLinks, CodeBeamerWikiContext wikiContext) {
		if (StringUtils.isBlank(text)) {
			return ""; // nothing to transform
		}

		format = StringUtils.left(StringUtils.trim(format), 1);
		// No format, "N" or "M" are rendered as plain text; only the first character of the
		// trimmed format counts, so "Wiki" and "W" are the same.
		if (StringUtils.isBlank(format) || format.equalsIgnoreCase("N") || format.equalsIgnoreCase("") || format.equalsIgnoreCase("M")) {
			// plain text: escape HTML metachars and keep line breaks
			text = StringEscapeUtils.escapeHtml(text);
			text = StringUtils.replace(text, "\n", "<br />");
		} else if (isWikiFormat(format)) {
			final String markup = text;
			try {
				final boolean runFilters = "true".equals(wikiContext.getEngine().getVariable(wikiContext, "jspwiki.runFilters"));
				final FilterManager filterManager = wikiContext.getEngine().getFilterManager();

				// write wiki markup fragment to context to enable hooks reading it
				wikiContext.setVariable("codebeamer.wikiMarkupFragment", text);

				if (resolveRelativeToAbsolute) {
					// When resolving to absolute, outgoing links are rendered as external links
					// and without the outlink image indicator.
					wikiContext.setUseExternalLinks(true); // always convert links to absolute links
					wikiContext.setVariable("codebeamer.useOutlinkImage", Boolean.FALSE);// Outlinks get an image indicator if this is true
				}
				if (renderEditSectionLinks) {
					wikiContext.setVariable("codebeamer.renderEditSectionLinks", Boolean.TRUE);
				}

				if (runFilters) {
					text = filterManager.doPreTranslateFiltering(wikiContext, text);
				}

				// Parsing starts only after pre-translate filters have run, and post-translate
				// filters see the final HTML including the wrapping span.
				final JSPWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new SafeXmlReader(text));

				if (resolveRelativeToAbsolute) {
					parser.addExternalLinkHook(new RelativeUrlToAbsoluteUrlConverterHook());
				}

				final WikiDocument wikiDocument = parser.parse();

				final XHTMLRenderer renderer = new XHTMLRenderer(wikiContext, wikiDocument);

				text = renderer.getString();

				// wrap with span tag
				text = "<span class='" + CSS_CLASS_FOR_WIKI_CONTENT + "'>" + text + "</span>";

				if (runFilters) {
					text = filterManager.doPostTranslateFiltering(wikiContext, text);
				}
			} catch (Throwable ex) {
				log.error(ex.toString(), ex);

				// display error and fallback to original text
				text = StringEscapeUtils.escapeHtml(markup) + "<br /><pre>" + StringEscapeUtils.escapeHtml(ex.toString()) + "</pre>";
			}
		} else if ("H".equalsIgnoreCase(format)) {
			text = HtmlCleaner.dropSpecialHtmlTags(text);
		}

		return text;
	}

	/**
	 * Get wiki section anchor id by section title.
	 */
	public String getAnchorBySectionTitle(WikiPageDto wikiPage, String sectionTitle) {
		WikiContext wikiContext = new CodeBeamerWikiContext(null, null, wikiPage, null);
		JSPWikiMarkupParser jspWikiMarkupParser = new JSPWikiMarkupParser(wikiContext, null);
		// Builds the anchor with the same heading anchor logic the parser uses, so it matches the
		// ids in rendered pages.
		return jspWikiMarkupParser.makeHeadingAnchor(null, sectionTitle, new Heading());
	}

	static class WikiPageReferencesReplacementLogic implements RegexpUtils.IReplacementLogic{

		private Map<Integer, ? extends ArtifactDto> lookupMap;
		private Map<? extends ArtifactDto, ? extends ArtifactDto> replacementMap;

		/**
		 * @param lookupMap
		 * @param replacementMap
		 */
		public WikiPageReferencesReplacementLogic(Map<Integer, ? extends ArtifactDto> lookupMap, Map<? extends ArtifactDto, ? extends ArtifactDto> replacementMap) {
			super();
			this.lookupMap = lookupMap;
			this.replacementMap = replacementMap;

			// Without an explicit lookup map, ids are resolved through a map built from the
			// replacement map's keys, so a null lookup map needs a non-null replacement map.
			if (lookupMap == null){
				this.lookupMap = PersistenceUtils.createLookupMap(replacementMap.keySet());
			}
		}

		@Override
        public String getReplacement(Matcher matcher) {
			String pageId = matcher.group(1);
			ArtifactDto oldRef = lookupMap.get(Integer.valueOf(pageId));
			if (oldRef != null) {
				ArtifactDto newRef = replacementMap.get(oldRef);
				if (newRef != null) {
					// Only the id inside this single matched reference is replaced, e.g.
					// "[WIKIPAGE:12]" with 12 mapped to an artifact of id 57 becomes
					// "[WIKIPAGE:57]"; returning null leaves the match unchanged.
					String replacement = matcher.group().replace(pageId, newRef.getId().toString());
					return replacement;
				}
			}
			return null;
	    }

	}

	public static String replaceWikiPageReferences(String markup, Map<Integer, ? extends ArtifactDto> lookupMap, Map<? extends ArtifactDto, ? extends ArtifactDto> replacementMap) {
		if (replacementMap == null || replacementMap.isEmpty()){
			return markup;
		}
		markup = RegexpUtils.replaceAllRegexpMatches(markup, WIKIPAGE_REFERENCE_PATTERN, new WikiPageReferencesReplacementLogic(lookupMap, replacementMap));
		return markup;
	}

	static class TableOfContentsReplacementLogic implements RegexpUtils.IReplacementLogic{

		private Map<Integer, ? extends ArtifactDto> lookupMap;
		private Map<? extends ArtifactDto, ? extends ArtifactDto> replacementMap;

		/**
		 * @param lookupMap
		 * @param replacementMap
		 */
		public TableOfContentsReplacementLogic(Map<Integer, ? extends ArtifactDto> lookupMap, Map<? extends ArtifactDto, ? extends ArtifactDto> replacementMap) {
			super();
			this.lookupMap = lookupMap;
			this.replacementMap = replacementMap;

			// Same fallback as for wiki page references: the lookup map is derived from the
			// replacement map's keys when none is given.
			if (lookupMap == null){
				this.lookupMap = PersistenceUtils.createLookupMap(replacementMap.keySet());
			}
		}

		@Override
        public String getReplacement(Matcher matcher) {
			String contents = matcher.group(1);
			if (StringUtils.isBlank(contents)) {
				return null;
			}

			try {
				Set<Integer> ids = new TreeSet<Integer>();
				Set<String> names = new TreeSet<String>();
				CodeBeamerSearchProvider.parse(contents, ids, names);
				// Only ids that belong to copied entities are candidates; if none remain the match
				// is kept as is.
				ids.retainAll(lookupMap.keySet());
				if (ids.isEmpty()){
					return null;
				}
				String newContent = contents;
				Map<String, String> newIds = new HashMap<String, String>();
				for (Integer id : ids) {
					ArtifactDto newRef = replacementMap.get(lookupMap.get(id));
					if (newRef != null) {
						// Collects the new id for each copied id; the TOC parameters are then
						// rewritten in one pass over whole numbers only.
						newIds.put(id.toString(), newRef.getId().toString());
					}
                }
				if (!newIds.isEmpty()) {
					Matcher idMatcher = Pattern.compile("\\d+").matcher(contents);
					StringBuffer buffer = new StringBuffer();
					while (idMatcher.find()) {
						String newId = newIds.get(idMatcher.group());
						idMatcher.appendReplacement(buffer, Matcher.quoteReplacement(newId != null ? newId : idMatcher.group()));
					}
					idMatcher.appendTail(buffer);
					newContent = buffer.toString();
				}
				// Identity comparison on purpose: newContent stays the same instance when no id
				// has a copy, so this detects that no id was actually rewritten and leaves
				// the match untouched.
				if (newContent == contents) {
					return null;
				}
				String replacement = matcher.group().replace(contents, newContent);
				return replacement;
			} catch (Throwable ex) {
				log.warn("Failed replacing TableOfContents in '" + contents + ", because exception:", ex);
				return null;
			}
	    }

	}

	public static String replaceTableOfContentsReferences(String markup, Map<Integer, ? extends ArtifactDto> lookupMap, Map<? extends ArtifactDto, ? extends ArtifactDto> replacementMap) {
		if (replacementMap == null || replacementMap.isEmpty()){
			return markup;
		}
		markup = RegexpUtils.replaceAllRegexpMatches(markup, TABLE_OF_CONTENTS_PATTERN, new TableOfContentsReplacementLogic(lookupMap, replacementMap));
		return markup;
	}


	public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
		this.entityReferenceDao = entityReferenceDao;
	}
}
