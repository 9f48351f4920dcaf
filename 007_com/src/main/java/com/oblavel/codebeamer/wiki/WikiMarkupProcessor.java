/*
 * Normalizes wiki markup and renders it to HTML. Before previewing or saving, a rewriter attaches
 * link hooks that turn absolute URLs into interwiki references and page names into page ids, and
 * for artifact owners turns attachment ids into artifact ids. After copying, getReplacements
 * builds an ordered pattern-to-logic map that processAfterCopying applies to swap old artifact and
 * tracker item ids for new ones. processAfterSaving collects the references and URLs found by
 * parsing and hands them to the DAO for the owner. Every transformToHtml overload builds or takes
 * a wiki context and ends in the one that escapes plain text, renders wiki markup or cleans HTML.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.filters.FilterManager;
import com.calsanix.jspwiki.parser.Heading;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.render.XHTMLRenderer;
import com.calsanix.jspwiki.search.CodeBeamerSearchProvider;
import com.google.common.base.Joiner;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.exception.IllegalUserArgumentException;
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
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.remoting.DescriptionFormat;
import com.oblavel.codebeamer.text.html.HtmlCleaner;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.hook.AbsoluteUrlToInterwikiReferenceConverterHook;
import com.oblavel.codebeamer.wiki.hook.AbstractMarkupModifierHook;
import com.oblavel.codebeamer.wiki.hook.AttachmentIdToArtifactIdConverterHook;
import com.oblavel.codebeamer.wiki.hook.PageNameReferenceToPageIdReferenceConverterHook;
import com.oblavel.codebeamer.wiki.hook.RelativeUrlToAbsoluteUrlConverterHook;
import com.oblavel.codebeamer.wiki.hook.WikiReferenceAnalyzerHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class WikiMarkupProcessor {

	private static final Logger log = Logger.getLogger(WikiMarkupProcessor.class);
	
	public static final String CONTENT_ENCODING = "UTF-8";
	/**
	 * Name of the request attribute read by processBeforeSaving; its string value goes through
	 * Boolean.parseBoolean, and a missing attribute or a null request means links are rewritten.
	 */
	public static final String REWRITE_LINKS_PARAM = "rewriteInterwikiLinks";
	public static final String TEXT_TYPE_WIKI = "W";
	
	/**
	 * The pattern for <em>TableOfContents</em>. See group 1 (page ids).
	 */
	public static final Pattern TABLE_OF_CONTENTS_PATTERN = Pattern.compile("\\[\\{\\s*TableOfContents[^\\r\\n]*[\\r\\n]*([^\\}]*)\\}\\]");

////////////////////////////////////////////////////////////////////////////////
	// [!12345!] means artifact ID 12345 and [!12345/name.png!]
	
	// the pattern to capture inlined image artifact IDs
	public static final String INLINED_IMAGE_REGEXP = "(?<=[\\[\\|])\\![/]?\\s*(\\d+)\\s*(?:[#/]\\d+)?\\!\\]";
	/**
	 * Group 1 is the id: in "[!12345!]" the lookbehind sees "[" and group 1 is 12345, and in "|!
	 * 42#3!]" group 1 is 42 while "#3" is matched but not captured.
	 */
	public static final Pattern INLINED_IMAGE_PATTERN = Pattern.compile(INLINED_IMAGE_REGEXP);
	
	// the pattern to capture attachment artifact IDs in docRefs
	public static final Pattern WIKI_ATTACHMENT_PATTERN = Pattern.compile("[\\|]CB:/displayDocument/[^\\s]+?artifact_id=(\\d+)&doc_id=\\d+]");
	/**
	 * Same link shape as WIKI_ATTACHMENT_PATTERN but captures the doc_id: for
	 * "|CB:/displayDocument/a.png?artifact_id=5&doc_id=9]" the group is 9, where the other pattern
	 * gives 5.
	 */
	public static final Pattern WIKI_ATTACHMENT_D_PATTERN = Pattern.compile("[\\|]CB:/displayDocument/[^\\s]+?artifact_id=\\d+&doc_id=(\\d+)]");
	/**
	 * Captures the task_id of an item attachment link; ITEM_ATTACHMENT_A_PATTERN matches the same
	 * text but captures its artifact_id, so each id can be remapped through its own map.
	 */
	public static final Pattern ITEM_ATTACHMENT_PATTERN = Pattern.compile("[\\|]CB:/displayDocument/[^\\s]+?task_id=(\\d+)&artifact_id=\\d+]");
	public static final Pattern ITEM_ATTACHMENT_A_PATTERN = Pattern.compile("[\\|]CB:/displayDocument/[^\\s]+?task_id=\\d+&artifact_id=(\\d+)]");

	/**
	 * Captures [WIKIPAGE : 12345] or [TRACKER:12345] like references and inlined images.
	 * The id is in group 1 (interwiki references) or group 2 (inlined images).
	 * 
	 * @see AttachmentIdToArtifactIdConverterHook
	 */
	public static final Pattern ARTIFACT_REFERENCE_PATTERN = Pattern.compile(
		createInterwikiLinkCapturePattern("WIKIPAGE", "TAG", "DOC", "DIR", "NOTE", "REPORT", "DASHBOARD", "TRACKER", "CMDB") +
		"|" +
		INLINED_IMAGE_REGEXP);
	/**
	 * Like {@link #ARTIFACT_REFERENCE_PATTERN}, but only for trackerItems
	 */
	public static final Pattern TRACKER_ITEM_REFERENCE_PATTERN = Pattern.compile(createInterwikiLinkCapturePattern("ISSUE", "ITEM", "BUG", "TASK"));
	
	/**
	 * Built once at class initialisation from the type list returned at that moment, and not
	 * final, so it can be reassigned.
	 */
	public static Pattern ALL_INTERWIKI_LINKS_CAPTURE = Pattern.compile(createInterwikiLinkCapturePattern(InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypes().toArray(new String[0])));
	
	/**
	 * Builds an alternation of the given type names, joined verbatim so they are read as regex
	 * text and matched case-sensitively; for ("ISSUE", "BUG") the result matches "[BUG : 42]" and
	 * "|ISSUE:7#c3" with the id in group 1, and the closing "#", "/", "|" or "]" is consumed as
	 * part of the match.
	 */
	public static String createInterwikiLinkCapturePattern(String ... interwikiLinkTypes) {
		String pattern = Joiner.on("|").join(interwikiLinkTypes);
		return "[\\[\\|]\\s*(?:" + pattern.toString() + ")\\s*:\\s*(\\d+)\\s*[#/\\|\\]]";
	}
	
	/**
	 * Set only through setEntityReferenceDao; processAfterSaving needs it set before it is called.
	 */
	private EntityReferenceDao entityReferenceDao;

	/**
	 * Created eagerly when the class loads; the DAO and application context on it stay null until
	 * something sets them.
	 */
	private static WikiMarkupProcessor instance = new WikiMarkupProcessor();

	/**
	 * Used only by getAnchorBySectionTitle to build a mock request.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	public static final String CSS_CLASS_FOR_WIKI_CONTENT = "wikiContent";

	/**
	 * Protected so subclasses can extend the processor while other callers go through getInstance.
	 */
	protected WikiMarkupProcessor() {
		super();
	}

	public static WikiMarkupProcessor getInstance() {
		return instance;
	}
	
	public static final boolean isWikiFormat(String format) {
		return DescriptionFormat.Format.isWikiFormat(format);
	}

	/**
	 * Previewing always rewrites links, whatever the request attribute says.
	 */
	public String processBeforePreviewing(HttpServletRequest request, String text, CodeBeamerWikiContext wikiContext) {
		return processBeforePreviewingOrSaving(request, text, wikiContext, true);
	}

	public String processBeforeSaving(HttpServletRequest request, String text, CodeBeamerWikiContext wikiContext) {
		// For example an attribute of Boolean.FALSE gives "false" and disables rewriting; any
		// value other than a case-insensitive "true" does the same.
		Object rewriteLinks = (request != null ? request.getAttribute(REWRITE_LINKS_PARAM) : null);
		return processBeforeSaving(request, text, wikiContext, rewriteLinks != null ? Boolean.parseBoolean(rewriteLinks.toString()) : true);
	}

	/**
	 * Rewrites the given wiki text into a normalized form. Normalization involves
	 * rewriting absolute URLs to interwiki references, and page name references
	 * to page id references.
	 * 
	 * @param request
	 *            can be null for tests.
	 * @param text
	 *            the wikitext before being saved
	 * @param wikiContext
	 *            context for the wiki text
	 * @param rewriteLinks
	 *            whether the markup is parsed and rewritten at all
	 */
	public String processBeforeSaving(HttpServletRequest request, String text, CodeBeamerWikiContext wikiContext, boolean rewriteLinks) {
		// Saving and previewing share one rewrite path, so a preview shows the same normalized
		// markup that would be stored.
		return processBeforePreviewingOrSaving(request, text, wikiContext, rewriteLinks);
	}

	/**
	 * Supplies the link hooks for the save and preview rewrite; the wikiContext it checks is the
	 * one passed to the base rewriter's constructor.
	 */
	private static class BeforeSaveOrPreviewWikiMarkupRewriter extends AbstractWikiMarkupRewriter {
		public BeforeSaveOrPreviewWikiMarkupRewriter(CodeBeamerWikiContext wikiContext) {
			super(wikiContext);
		}
		/**
		 * Each hook is attached to the parser for its kind of link and also returned in the list,
		 * in this order: absolute URLs, page names, then attachments.
		 */
		protected List<AbstractMarkupModifierHook> setupMarkupModifiers(CodeBeamerWikiMarkupParser parser) {
			List<AbstractMarkupModifierHook> modifiers = new ArrayList<AbstractMarkupModifierHook>();
			{
				AbsoluteUrlToInterwikiReferenceConverterHook _hook = new AbsoluteUrlToInterwikiReferenceConverterHook();
				parser.addExternalLinkHook(_hook);
				modifiers.add(_hook);
			}
			{
				PageNameReferenceToPageIdReferenceConverterHook _hook = new PageNameReferenceToPageIdReferenceConverterHook();
				parser.addLocalLinkHook(_hook);
				modifiers.add(_hook);
			}
			// The attachment hook is added only for artifact owners; for any other owner, or a
			// null owner since instanceof is false for null, attachment links stay as written.
			if (wikiContext.getOwner() instanceof ArtifactDto) {
				AttachmentIdToArtifactIdConverterHook _hook = new AttachmentIdToArtifactIdConverterHook();
				parser.addAttachmentLinkHook(_hook);
				modifiers.add(_hook);
			}
			
			return modifiers;
		}
	}
	/**
	 * A new rewriter with new hooks is built per call, so no hook state carries over from one text
	 * to the next.
	 */
	protected String processBeforePreviewingOrSaving(HttpServletRequest request, String text, CodeBeamerWikiContext wikiContext, boolean rewriteLinks) {
		BeforeSaveOrPreviewWikiMarkupRewriter rewriter = new BeforeSaveOrPreviewWikiMarkupRewriter(wikiContext);
		rewriter.setEnableParsingAndRewriting(rewriteLinks);
		return rewriter.rewrite(text);
	}

	/**
	 * Returns the immutable empty map for null or empty input; otherwise a LinkedHashMap, so
	 * processAfterCopying applies the patterns in insertion order, artifact patterns first.
	 * Artifact mappings add five entries and tracker item mappings two, so input holding only
	 * tracker items yields two entries, and input with neither type yields an empty but mutable
	 * map.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<Pattern,ReferencesReplacementLogic> getReplacements(Map<Integer,Map<ReferenceDto<?>,ReferableDto>> referencesToReplace) {
		Map<Pattern,ReferencesReplacementLogic> replacements = Collections.emptyMap();
		if (referencesToReplace != null && referencesToReplace.size() > 0) {
			
			replacements = new LinkedHashMap<Pattern,ReferencesReplacementLogic>(4);
			
			Map<ReferenceDto<?>,ReferableDto> artifactMappings = referencesToReplace.get(EntityCache.ARTIFACT_TYPE);
			if (artifactMappings != null && artifactMappings.size() > 0) {
				// All five artifact entries look up ids in the same artifact mapping, each pattern
				// picking a different id position in the markup.
				replacements.put(ARTIFACT_REFERENCE_PATTERN, new ReferencesReplacementLogic(EntityCache.ARTIFACT_TYPE, artifactMappings));
				replacements.put(TABLE_OF_CONTENTS_PATTERN, new TableOfContentsReplacementLogic(artifactMappings));
				replacements.put(ITEM_ATTACHMENT_A_PATTERN, new ReferencesReplacementLogic(EntityCache.ARTIFACT_TYPE, artifactMappings));
				replacements.put(WIKI_ATTACHMENT_PATTERN, new ReferencesReplacementLogic(EntityCache.ARTIFACT_TYPE, artifactMappings));
				replacements.put(WIKI_ATTACHMENT_D_PATTERN, new ReferencesReplacementLogic(EntityCache.ARTIFACT_TYPE, artifactMappings));
			}
			
			Map<ReferenceDto<?>,ReferableDto> trackerItemMappings = referencesToReplace.get(EntityCache.TRACKER_ITEM_TYPE);
			if (trackerItemMappings != null && trackerItemMappings.size() > 0) {
				// The item attachment link is covered twice: here its task_id goes through the
				// tracker item map, while the artifact entries above remap its artifact_id.
				replacements.put(TRACKER_ITEM_REFERENCE_PATTERN, new ReferencesReplacementLogic(EntityCache.TRACKER_ITEM_TYPE, trackerItemMappings));
				replacements.put(ITEM_ATTACHMENT_PATTERN, new ReferencesReplacementLogic(EntityCache.TRACKER_ITEM_TYPE, trackerItemMappings));
			}
		}
		
		return replacements;
	}
	
	/**
	 * Applies the given replacements to the references embedded in the given text.
	 * 
	 * @param wikiContext
	 * @param field
	 * @param markup
	 * @param replacements
	 * @param entityReferences
	 * @param refMap is for wikiPageId->tag link fix
	 */
	public String processAfterCopying(CodeBeamerWikiContext wikiContext, int field, String markup,
			 Map<Pattern, ? extends RegexpUtils.IReplacementLogic> replacements, List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences,
			 Map<Integer,Map<Integer,Integer>> refMap) {
		String processed = markup;
		
		// Each pattern runs on the output of the previous one; blank markup or no replacements
		// skips this step, but references and plugin links below are still handled.
		if (replacements != null && replacements.size() > 0 && StringUtils.isNotBlank(markup)) {
			// for each replacement pattern and logic
			for (Map.Entry<Pattern, ? extends RegexpUtils.IReplacementLogic> replace : replacements.entrySet()) {
				// replace pattern
				processed = RegexpUtils.replaceAllRegexpMatches(
					processed, replace.getKey(), replace.getValue());
			}
		}
		
		// regardless of whether there were replacements or not, update references
		if (entityReferences != null) {
			// References are taken from the already replaced text, so they point at the new ids;
			// they are appended to the caller's list, which therefore has to be mutable.
			entityReferences.addAll(getReferences(wikiContext, field, processed));
		}
		
		// wikiContext must not be null here, since its request is read even when nothing above
		// used the context.
		WikiPluginReferenceWikiMarkupRewriter rewriter = new WikiPluginReferenceWikiMarkupRewriter(wikiContext.getHttpRequest(), null, refMap);
		processed = rewriter.rewrite(processed);
		
		return processed;
	}
	
	/**
	 * Gets the list of all referable DTO references embedded in the given text.
	 * The text is assumed to belong to the owner of the wiki context.
	 * The relative references are resolved in {@link EntityCache} as a side-effect.
	 * 
	 * @param wikiContext
	 * @param markup
	 * @param field
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<EntityReferenceDto<ReferableDto, ReferableDto>> getReferences(final CodeBeamerWikiContext wikiContext, int field, String markup) {
		
		// This immutable empty list is returned for blank markup or an owner without id, so
		// callers must copy it before adding to it.
		List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences = Collections.emptyList();
		if (StringUtils.isBlank(markup)) {
			return entityReferences;
		}
		
		IdentifiableDto  owner = wikiContext != null ? wikiContext.getOwner() : null;
		
		// The owner needs an id because it becomes the source side of every reference built below.
		if (owner != null && owner.getId() != null) {
			// Stays empty if parsing throws, while URLs the hook had already gathered before the
			// failure are still added below.
			Collection<ReferenceDto<?>> references = Collections.EMPTY_LIST;
			final WikiReferenceAnalyzerHook wikiReferenceAnalyzerHook = new WikiReferenceAnalyzerHook();
			try {
				// The analyzer hook watches external links in the same parse pass, so URLs are
				// gathered without a second parse.
				WikiReferencesParser parser = new WikiReferencesParser(wikiContext) {
					protected CodeBeamerWikiMarkupParser setupParser(CodeBeamerWikiMarkupParser _parser) {
						_parser.addExternalLinkHook(wikiReferenceAnalyzerHook);
						return _parser;
					}
				};
				references = parser.parse(markup);
				{
					// resolve the relative references
					List<WikiPageManager.RelativeReference<?>> relativeReferences = new ArrayList<WikiPageManager.RelativeReference<?>>();
					// Only relative references are resolved, in one batch after parsing; the same
					// objects stay in references and become targets below.
					for (ReferenceDto<?> target : references) {
						if (target instanceof WikiPageManager.RelativeReference) {
							relativeReferences.add((WikiPageManager.RelativeReference<?>)target);
						}
					}
					EntityCache.getInstance(null).resolve(relativeReferences, false);
				}
			} catch (Exception ex) {
				log.error("Exception while processing wiki markup after saving", ex);
			}
			
			ReferenceDto<ReferableDto> from = new ReferenceDto<ReferableDto>(WikiUtils.objectToGroupType(owner), owner.getId());
			// Every parsed reference gives one entry with the same field, duplicates included, and
			// URL entries are appended after them.
			entityReferences = new ArrayList<EntityReferenceDto<ReferableDto, ReferableDto>>(references.size());
			for (ReferenceDto<?> to : references) {
				entityReferences.add(new EntityReferenceDto(from, field, to));
			}
			if (CollectionUtils.isNotEmpty(wikiReferenceAnalyzerHook.getExternalReferences())) {
				for (String url : wikiReferenceAnalyzerHook.getExternalReferences()) {
					entityReferences.add(new EntityReferenceDto(from, field, url));
				}
			}
		} else {
			log.warn("Owner ID must be set when saving its references");
		}
		
		return entityReferences;
	}

	/**
	 * Stores the references embedded in the given text for its owner.
	 * 
	 * @param request
	 * @param text
	 * @param field
	 * @param wikiContext
	 */
	public void processAfterSaving(HttpServletRequest request, int field, String text, CodeBeamerWikiContext wikiContext) {
		// Stays null when there is no context, owner or owner id, and the DAO then receives a null
		// owner.
		ReferenceDto<? extends ReferableDto> owner = null;
		
		List<Integer> fieldId = Collections.singletonList(field);
		// Never null, since getReferences always returns a list, so the size call in the log line
		// cannot fail.
		List<EntityReferenceDto<ReferableDto, ReferableDto>> entityReferences = getReferences(wikiContext, field, text);
		// note that owner is not set at all if there's no WikiContext
		if (entityReferences != null && entityReferences.size() > 0) {
			// Every entry carries the same source built from the context owner, so the first
			// entry's source stands for all.
			owner = entityReferences.get(0).getFrom();
		} else if (wikiContext != null && wikiContext.getOwner() != null && wikiContext.getOwner().getId() != null) {
			// With no references but a known owner, the owner is still built so the DAO receives
			// it together with an empty list.
			owner = new ReferenceDto<ReferableDto>(WikiUtils.objectToGroupType(wikiContext.getOwner()), wikiContext.getOwner().getId());
		}
		
		log.info("Updating wiki reference information... " + entityReferences.size() + " reference(s) for " + owner);
		// Requires setEntityReferenceDao to have been called first.
		entityReferenceDao.setEntityReferences(owner, fieldId, entityReferences);
	}

	/**
	 * Transforms wiki text to HTML
	 */
	public String transformToHtml(String text, String formatAsString) {
		// Uses no request and turns relative links into absolute ones.
		return transformToHtml(null, text, formatAsString, true);
	}

	/**
	 * Transforms wiki text to HTML
	 */
	public String transformToHtml(HttpServletRequest request, String text, String type) {
		return transformToHtml(request, text, type, true, false, null, null, null, null, true/*cleanup*/);
	}

	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute) {
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, false, null, null, null, null, true/*cleanup*/);
	}

	public String transformToHtml(String text, String type, boolean resolveRelativeToAbsolute, ProjectDto project, UserDto user) {
		return transformToHtml(null, text, type, resolveRelativeToAbsolute, false, project, null, user, null, true/*cleanup*/);
	}
	
	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			ProjectDto project, UserDto user) {
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, false, project, null, user, null, true/*cleanup*/);
	}

	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			WikiPageDto wikiPage, UserDto user) {
		// wikiPage is dereferenced here, so it must not be null, unlike the overload below that
		// checks for null.
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, false, wikiPage.getProject(), wikiPage, user, null, true/*cleanup*/);
	}
	
	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			boolean renderEditSectionLinks, WikiPageDto wikiPage, UserDto user) {
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, renderEditSectionLinks, (wikiPage == null ? null : wikiPage.getProject()), wikiPage, user, null, true/*cleanup*/);
	}
	
	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			boolean renderEditSectionLinks, ProjectDto project, IdentifiableDto owner, UserDto user) {
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, renderEditSectionLinks, project, owner, user, null, true/*cleanup*/);
	}
	
	/**
	 * Transforms wiki text to HTML
	 */
	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			boolean renderEditSectionLinks, ProjectDto project, IdentifiableDto owner, UserDto user, Locale locale) {
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, renderEditSectionLinks, project, owner, user, locale, true/*cleanup*/);
	}
	
	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			boolean renderEditSectionLinks, ProjectDto project, IdentifiableDto owner, UserDto user, Locale locale, ReferenceElement.IReferenceNotFoundRenderer referenceNotFoundRenderer) {
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, renderEditSectionLinks, project, owner, user, locale, true/*cleanup*/, referenceNotFoundRenderer);
	}
	
	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			boolean renderEditSectionLinks, ProjectDto project, IdentifiableDto owner, UserDto user, Locale locale, boolean cleanup) {
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, renderEditSectionLinks, project, owner, user, locale, cleanup, null);
	}
	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			boolean renderEditSectionLinks, ProjectDto project, IdentifiableDto owner, UserDto user, Locale locale, boolean cleanup, ReferenceElement.IReferenceNotFoundRenderer referenceNotFoundRenderer) {
		return transformToHtml(request, text, type, resolveRelativeToAbsolute, renderEditSectionLinks, project, owner, user, locale, cleanup, referenceNotFoundRenderer, false);
	}
	
	public String transformToHtml(HttpServletRequest request, String text, String type, boolean resolveRelativeToAbsolute,
			boolean renderEditSectionLinks, ProjectDto project, IdentifiableDto owner, UserDto user, Locale locale, boolean cleanup, ReferenceElement.IReferenceNotFoundRenderer referenceNotFoundRenderer, boolean export) {
		
		// The locale is set even when null, while the not-found renderer and export mode change
		// the context only when given.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, owner, user);
		wikiContext.setLocale(locale);
		if (referenceNotFoundRenderer != null) {
			wikiContext.setReferenceNotFoundRenderer(referenceNotFoundRenderer);
		}
		if (export) {
			wikiContext.setExportMode(export);
		}

		return transformToHtml(text, type, resolveRelativeToAbsolute, renderEditSectionLinks, wikiContext,cleanup);
	}
	
	/**
	 * Cleanup defaults to on.
	 */
	public String transformToHtml(String text, String type, boolean resolveRelativeToAbsolute, boolean renderEditSectionLinks, CodeBeamerWikiContext wikiContext) {
		return transformToHtml(text, type, resolveRelativeToAbsolute, renderEditSectionLinks, wikiContext, true /*cleanup*/);
	}
	/**
	 * Transforms the markup to HTML according to its format: plain text is escaped,
	 * wiki markup is rendered and HTML is optionally cleaned up.
	 */
	public String transformToHtml(String markup, String formatAsString, boolean resolveRelativeToAbsolute, boolean renderEditSectionLinks, CodeBeamerWikiContext wikiContext, boolean cleanup) {
		// Blank input of any format gives an empty string.
		String text = markup;
		if (StringUtils.isBlank(text)) {
			return "";
		}
		
		DescriptionFormat.Format format = DescriptionFormat.Format.parse(formatAsString);
		
		// For example "a<b\nc" becomes "a&lt;b<br />c"; a "\r\n" break keeps its "\r" in front of
		// the "<br />".
		if (format == DescriptionFormat.Format.PlainText) {
			// escape the plain text and keep its line breaks
			text = StringEscapeUtils.escapeHtml(text);
			text = StringUtils.replace(text, "\n", "<br />");
		} else if (format == DescriptionFormat.Format.Wiki) {
			try {
				WikiEngine engine = wikiContext.getEngine();
				
				// Filters run only when the engine variable is exactly the string "true".
				boolean runFilters = "true".equals(engine.getVariable(wikiContext, "jspwiki.runFilters"));
				FilterManager filterManager = engine.getFilterManager();
				
				// The fragment is stored before filtering, so it holds the markup as passed in.
				wikiContext.setVariable("codebeamer.wikiMarkupFragment", text);

				if (resolveRelativeToAbsolute) {
					wikiContext.setUseExternalLinks(true);
					// no outlink image for external link anchors
					wikiContext.setVariable("codebeamer.useOutlinkImage", Boolean.FALSE);
				}
				if (renderEditSectionLinks) {
					// associates anchors with wiki markup
					wikiContext.setVariable("codebeamer.renderEditSectionLinks", Boolean.TRUE);
				}
				
				// Pre-translate filters change the markup before parsing and post-translate
				// filters change the rendered HTML, so the order of the two cannot be swapped.
				if (runFilters) {
					text = filterManager.doPreTranslateFiltering(wikiContext, text);
				}
	
				CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new SafeXmlReader(text));
				// The relative-to-absolute hook is added only when absolute links were requested,
				// matching the external link setting above.
				if (resolveRelativeToAbsolute) {
					// a hook to replace relative URLs with absolute URLs
					parser.addExternalLinkHook(new RelativeUrlToAbsoluteUrlConverterHook());
				}
				WikiDocument wikiDocument = parser.parse();
				// Set before the renderer is built so rendering sees the cleanup choice.
				wikiContext.setCleanupHtml(cleanup);
				XHTMLRenderer renderer = new XHTMLRenderer(wikiContext, wikiDocument);
	
				text = renderer.getString();
				if (wikiContext.isWrapWikiRenderToMarkerClass()) {
					// append the CSS class, so that we know which parts were wikitext
					// originally and not Html (since that can be rendered as well)
					text = "<span class='" + CSS_CLASS_FOR_WIKI_CONTENT + "'>" + text + "</span>";
				}
	
				if (runFilters) {
					text = filterManager.doPostTranslateFiltering(wikiContext, text);
				}
			} catch (IllegalUserArgumentException iuex) {
				log.warn(iuex.toString(), iuex);
				text = StringEscapeUtils.escapeHtml(markup) + "<br /><pre>" + StringEscapeUtils.escapeHtml(iuex.toString()) + "</pre>";
			} catch (Throwable ex) {
				log.error(ex.toString(), ex);
				text = StringEscapeUtils.escapeHtml(markup) + "<br /><pre>" + StringEscapeUtils.escapeHtml(ex.toString()) + "</pre>";
			}
		} else if (format == DescriptionFormat.Format.Html && cleanup) {
			text = HtmlCleaner.dropSpecialHtmlTags(text);
		}
		return text;
	}
	
	/**
	 * Builds a throwaway context with a mock request, so applicationContext must have been
	 * injected; the parser gets no reader because only its heading-anchor method is used, which
	 * yields an anchor in the same form the parser gives headings.
	 */
	public String getAnchorBySectionTitle(WikiPageDto wikiPage, String sectionTitle) { 
		WikiContext wikiContext = new CodeBeamerWikiContext(ControllerUtils.createMockRequestWithSpringContext(applicationContext), null, (IdentifiableDto)wikiPage, null);
		JSPWikiMarkupParser jspWikiMarkupParser = new JSPWikiMarkupParser(wikiContext, null);

		return jspWikiMarkupParser.makeHeadingAnchor(null, sectionTitle, new Heading());
	}
	
	

////////////////////////////////////////////////////////////////////////////////

	/**
	 * Replacement logic for content replacement of references.
	 */
	public static class ReferencesReplacementLogic<T extends ReferableDto> implements RegexpUtils.IReplacementLogic {
		/**
		 * One lookup key reused for every call: its type is fixed and its id is overwritten each
		 * time, so an instance serves one replacement run at a time.
		 */
		private ReferenceDto<?> reference;
		/**
		 * Maps old references to the new objects whose ids go into the markup.
		 */
		private Map<ReferenceDto<T>,T> replacements;
		
		public ReferencesReplacementLogic(Integer referenceType, Map<ReferenceDto<T>,T> replacements) {
			this.reference = new ReferenceDto(referenceType, null);
			this.replacements = replacements;
		}
		
		/**
		 * Sets the shared key's id and looks it up, so the result depends on the id only.
		 */
		@SuppressWarnings("unchecked")
		public T getReplacement(Integer id) {
			reference.setId(id);
			return replacements.get(reference);
		}
		
		/**
		 * Gives a new id only when the mapped object is an IdentifiableDto; otherwise null, which
		 * leaves the match unchanged.
		 */
		public Integer getReplacementId(Integer id) {
			ReferableDto replacement = getReplacement(id);
			return replacement instanceof IdentifiableDto ? ((IdentifiableDto)replacement).getId() : null;
		}
		
		/**
		 * Single-group patterns always use group 1; ARTIFACT_REFERENCE_PATTERN has two, so
		 * "[WIKIPAGE:12]" fills group 1 and "[!34!]" leaves it null and group 2 is used.
		 */
		public String getReplacement(Matcher matcher) {
			// patterns with alternatives have more capturing groups, only one of them is set
			int group = matcher.groupCount() > 1 && matcher.group(1) == null ? 2 : 1;
			String oldRefId = matcher.group(group);
			// An id beyond int range makes Integer.valueOf throw NumberFormatException, which is
			// not caught here.
			Integer newRefId = getReplacementId(Integer.valueOf(oldRefId));
			// Example: in "[DOC:12#12]" with 12 mapped to 98, only the captured span at offsets 5
			// to 7 is replaced, giving "[DOC:98#12]".
			if (newRefId != null) {
				// Only the captured id is replaced, so other digits of the match (for example a
				// "#12" anchor next to id 12, or the other id of an attachment link) stay as they are.
				String replacement = matcher.group().substring(0, matcher.start(group) - matcher.start()) + newRefId
						+ matcher.group().substring(matcher.end(group) - matcher.start());
				return replacement;
			}
			return null;
		}
	}
	
	/**
	 * Returns the markup unchanged when it is null or the map is empty.
	 */
	public static <T extends ReferableDto> String replaceReferences(String markup, Pattern pattern, Integer referenceType, Map<ReferenceDto<T>,T> replacementMap) {
		if (markup != null && replacementMap != null && replacementMap.size() > 0) {
			markup = RegexpUtils.replaceAllRegexpMatches(
					markup, pattern, new ReferencesReplacementLogic<T>(referenceType, replacementMap));
		}
		return markup;
	}
	
	/**
	 * Remaps page ids listed in a TableOfContents block, one id per line.
	 */
	static class TableOfContentsReplacementLogic<T extends ArtifactDto> extends ReferencesReplacementLogic<T> {
		private Set<Integer> pageIds;
		public TableOfContentsReplacementLogic(Map<ReferenceDto<T>,T> replacementMap) {
			super(EntityCache.ARTIFACT_TYPE, replacementMap);
			// Only ids that are keys of the map can be replaced, which lets the search below end
			// early.
			pageIds = PersistenceUtils.grabIdSet(replacementMap.keySet());
		}
		/**
		 * Group 1 is the text after the first line up to the closing brace; blank contents are
		 * kept unchanged.
		 */
		public String getReplacement(Matcher matcher) {
			String contents = matcher.group(1);
			if (StringUtils.isBlank(contents)) return null;
			try {
				Set<Integer> ids = new TreeSet<Integer>();
				Set<String> names = new TreeSet<String>();
				CodeBeamerSearchProvider.parse(contents, ids, names);
				// Ids parsed from the block that are not in the map are dropped; none left means
				// no change.
				ids.retainAll(pageIds);
				if (ids.size() <= 0) return null;
				Map<String, String> newIds = new HashMap<String, String>();
				for (Integer id : ids) {
					Integer newId = getReplacementId(id);
					if (newId != null) {
						newIds.put(id.toString(), newId.toString());
					}
				}
				// The id lines are replaced in one pass, so each id changes at most once and
				// never inside another number or a page name.
				Matcher idMatcher = Pattern.compile("(?m)^(\\s*)(\\d+)(?=\\s*$)").matcher(contents);
				StringBuffer buffer = new StringBuffer();
				while (idMatcher.find()) {
					String newId = newIds.get(idMatcher.group(2));
					idMatcher.appendReplacement(buffer, idMatcher.group(1) + (newId != null ? newId : idMatcher.group(2)));
				}
				idMatcher.appendTail(buffer);
				String newContent = buffer.toString();
				// An unchanged table of contents is left as it is.
				if (newContent.equals(contents)) return null;
				return matcher.group().replace(contents, newContent);
			} catch (Throwable ex) {
				log.warn("Failed replacing TableOfContents in '" + contents + ", because exception:", ex);
				return null;
			}
		}
	}
	/**
	 * Returns the markup unchanged when it is null or the map is empty; otherwise only
	 * TableOfContents blocks are rewritten.
	 */
	public static <T extends ArtifactDto> String replaceTableOfContentsReferences(String markup, Map<ReferenceDto<T>,T> replacementMap) {
		if (markup != null && replacementMap != null && replacementMap.size() > 0) {
			markup = RegexpUtils.replaceAllRegexpMatches(
					markup, TABLE_OF_CONTENTS_PATTERN, new TableOfContentsReplacementLogic<T>(replacementMap));
		}
		return markup;
	}
	
	public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
		this.entityReferenceDao = entityReferenceDao;
	}
}
