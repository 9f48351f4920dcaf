package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.VersionUrlBuilder;
import com.oblavel.codebeamer.controller.support.shared.BeanUtils;
import com.oblavel.codebeamer.controller.support.shared.WikiLinkUtils;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;
import com.oblavel.codebeamer.wiki.refs.ImageReference;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.springframework.context.MessageSource;

/**
 * Represent an element which referenced to an object.
 */
public abstract class ReferenceElement<T extends ReferableDto> extends Element implements ReferenceHolderDto<ReferenceDto<? extends T>> {

	private static final Logger logger = Logger.getLogger(ReferenceElement.class);
	/** Property key for {@link InterWikiLinkTemplate}s defined in {@link WikiConfig} */
	public static final String TEMPLATES = "interWikiLinkTemplates";

	private String label;
	private ReferenceDto<? extends T> reference;

	public static final String INTERWIKI_LINK_CSS_CLASS = "interwikilink";
	/** attribute name for referred wiki link */
	public static final String WIKI_LINK_ATTRIBUTE = "data-wikilink";
	/** attribute name for referred wiki link revision */
	public static final String REVISION_ATTRIBUTE = "data-revision";
	public static final String TARGET_DESC_ATTRIBUTE = "data-targetdesc";

	/**
	 * @deprecated use 'data-' prefixed names
	 */
	@Deprecated
	public static final String ALT_WIKI_ATTRIBUTE = "rev";

	/**
	 * @param label - the text label in the text wiki markup
	 * @param reference
	 */
	public ReferenceElement(String label, ReferenceDto<? extends T> reference) {
		super("span");
		this.label = label;
		this.reference = reference;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return the dto
	 */
	@Override
	public ReferenceDto<? extends T> getReference() {
		return reference;
	}

	/**
	 * @param context - Wiki context
	 * @param templateName - name of the template to use (may be null).
	 * @param dflt - the default template to be used if not found by templateName
	 */
	public InterWikiLinkTemplate getTemplate(CodeBeamerWikiContext context, String templateName, InterWikiLinkTemplate dflt) {
		InterWikiLinkTemplate template = null;
		// A null name or an unknown template both fall back to dflt, which may itself be null.
		if (templateName != null) {
			template = WikiConfig.getInstance().getInterWikiLinkTemplatesMap().get(templateName);
		}
		return template != null ? template : dflt;
	}
	
	/** Mark special cases, for example if the referred and could not be found. */
	public void render(CodeBeamerWikiContext context) {
		// Image references first try to synthesise an image. Only when that produces nothing do
		// they fall back to the usual not-found, relative or absolute rendering.
		if (this instanceof ImageReference) {
			String text = renderReferenceImage(context);
			if (StringUtils.isNotEmpty(text)) {
				setText(text);
			} else if (this.reference == null || this.reference.getDto() == null) {
				setText(renderReferenceNotFound(context));
			} else if (this.reference instanceof WikiPageManager.RelativeReference) {
				 // Relative reference in Wiki page with ${rootDto} defined
				render(context, this.reference.getDto(), ((WikiPageManager.RelativeReference) this.reference).getRootDto());
			} else {
				// absolute reference
				render(context, this.reference.getDto());
			}
		} else
		if (this.reference == null || this.reference.getDto() == null) {
			setText(renderReferenceNotFound(context));
		} else if (this.reference instanceof WikiPageManager.RelativeReference) {
			 // Relative reference in Wiki page with ${rootDto} defined in page properties
			render(context, this.reference.getDto(), ((WikiPageManager.RelativeReference) this.reference).getRootDto());
		} else {
			// absolute reference
			render(context, this.reference.getDto());
		}
	}

	/**
	 * render a null reference as image
	 * @param context
	 * @return the rendered text (empty if should not synthesise an image)
	 */
	protected String renderReferenceImage(CodeBeamerWikiContext context) { return ""; }

	public String getText(CodeBeamerWikiContext context, String msgKey, String defaultMsg, Object... args) {
		HttpServletRequest request = context.getHttpRequest();
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		String msg = defaultMsg;
		// Without a message source or request, the default text is still filled with the arguments
		// via MessageFormat.
		if (messageSource != null && request != null) {
			msg = messageSource.getMessage(msgKey, args, defaultMsg, request.getLocale());
		} else if (defaultMsg != null && args != null && args.length > 0) {
			msg = MessageFormat.format (defaultMsg, args);
		}
		return msg;
	}

	protected String renderReferenceNotFound(CodeBeamerWikiContext context) {
		// A context-supplied renderer takes precedence; a null result falls through to the
		// built-in messages.
		if (context.getReferenceNotFoundRenderer() != null) {
			String rendered = context.getReferenceNotFoundRenderer().renderReferenceNotFound(context, this);
			if (rendered != null) {
				return rendered;
			}
		}
		// A missing id means the link itself was malformed. An anonymous user may only lack
		// permission, so they get login and sign-up URLs as message arguments.
		if (reference == null || reference.getId() == null) {
			setAttribute("class", "wiki-error");
			return getText(context, "wiki.link.invalid", "Invalid link", StringEscapeUtils.escapeHtml(label));
		} else
		if (Config.isAnonymousUser(context.getUser())) { // anonymous user
			HttpServletRequest request = context.getHttpRequest();
			setAttribute("class", "wiki-warning");
			return getText(context, "wiki.link.secured", "You must login to see this link",
					(request == null ? null : request.getContextPath() + "/login.spr"),
					(request == null ? null : request.getContextPath() + "/createUser.spr")
			);
		}
		setAttribute("class", "wiki-error");
		return getText(context, "wiki.link.notAvailable", "Link not available", StringEscapeUtils.escapeHtml(label));
	}

	/**
	 * @param context
	 * @param reference - the reference to be rendered
	 */
	public abstract void render(CodeBeamerWikiContext context, T reference);

	/**
	 * Render object in document view mode
	 * @param context
	 * @param object
	 */
	public void render(CodeBeamerWikiContext context, T object, IdentifiableDto rootDto) {
		// Default ignores rootDto; subclasses override to resolve relative to it.
		render(context, object);
	}

	/**
	 * Render the instance using the template.
	 * @param context
	 * @param interWikiLinkTemplate
	 * @param model
	 */
	protected void renderLinkTemplate(CodeBeamerWikiContext context, InterWikiLinkTemplate interWikiLinkTemplate, Map<String, Object> model) {
		renderLinkTemplate(context, null, null, interWikiLinkTemplate, model);
	}

	/**
	 * @param context
	 * @param urlAnchor
	 * @param cssClass
	 * @param interWikiLinkTemplate
	 * @param model
	 */
	protected void renderLinkTemplate(CodeBeamerWikiContext context, String urlAnchor, String cssClass, InterWikiLinkTemplate interWikiLinkTemplate, Map<String, Object> model) {
		renderLinkTemplate(context, urlAnchor, cssClass, interWikiLinkTemplate, null, null, model);
	}

	/**
	 * Render the instance using the template.
	 * @param context
	 * @param urlAnchor - a string will be added to the URL as a html id anchor (e.g. "#tab=files")
	 * @param cssClass - name of the CSS class to be added to the link beside the default interwikilink class
	 * @param interWikiLinkTemplate
	 * @param model
	 */
	protected void renderLinkTemplate(CodeBeamerWikiContext context, String urlAnchor, String cssClass, InterWikiLinkTemplate interWikiLinkTemplate, String prefixText, String suffixText, Map<String, Object> model) {
		renderLinkTemplate(context, this, label, reference, urlAnchor, cssClass, interWikiLinkTemplate, prefixText, suffixText, model);
	}

	/**
	 * @param context
	 * @param urlAnchor - a string will be added to the URL as a html id anchor (e.g. "#tab=files")
	 * @param cssClass
	 * @param interWikiLinkTemplate
	 * @param model
	 */
	@SuppressWarnings("rawtypes")
	public static <E extends Element> E renderLinkTemplate(CodeBeamerWikiContext context, E element, String label, ReferableDto referableDto, String urlAnchor, String cssClass,
				InterWikiLinkTemplate interWikiLinkTemplate, String prefixText, String suffixText, Map<String, Object> model) {

		String linkText = interWikiLinkTemplate.getLink();
		String popupText = interWikiLinkTemplate.getPopup();
		String targetDesc = linkText;
		boolean renderLinkText = true;
		// A label equal to the template link, or one that is itself an interwiki reference, keeps
		// the template text. Any other label replaces it, and it is substituted only when
		// stereotypes are rendered.
		if (label != null && !label.equals(linkText)) {
			if (interWikiLinkTemplate.isReference(label) || WikiUtils.isWellFormattedInterwikiLink(label)) { // refer to itself by its label
				// keep template style linkText
			} else {
				linkText = label; // keep the original label
				renderLinkText = context.isRenderStereoTypes();
			}
		}
		if (renderLinkText) {
			linkText = replace(context, linkText, model);
			targetDesc = replace(context, targetDesc, model);
		} else if (logger.isDebugEnabled()) {
			logger.debug("Keep original linkText <" + linkText + ">");
		}
		// Escaping happens after substitution so model values inserted into the text are escaped
		// as well.
		linkText = JSPWikiMarkupParser.escapeHTMLEntities(linkText);
		popupText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, popupText, model));
		prefixText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, prefixText, model));
		suffixText = JSPWikiMarkupParser.escapeHTMLEntities(replace(context, suffixText, model));

		String baseUrl = (String) model.get("baseUrl");
		String url = referableDto.getUrlLink();
		Integer revision = null;
		if (referableDto instanceof VersionedReferableDto) {
			VersionedReferableDto versionedReferableDto = (VersionedReferableDto) referableDto;
			// A versioned target links to its specific version, but only when the model supplies a
			// non-blank baseUrl; otherwise the DTO's own URL is kept.
			if (versionedReferableDto.getVersion() != null && StringUtils.isNotBlank(baseUrl)) {
				VersionUrlBuilder versionUrlBuilder = new VersionUrlBuilder();
				url = versionUrlBuilder.buildVersionUrl(null, baseUrl, versionedReferableDto.getVersion(), null);
				revision = versionedReferableDto.getVersion();
			}
		}
		if (urlAnchor != null) { // an anchor typically for an attachment, custom field , etc.
			// A null url here yields the string "null#...". The anchor is URL-encoded, then
			// converted to the parser's section-anchor form.
			url += '#' + escapeJspWikiStyleHeadingString(urlAnchor);
		}
		String link = context.buildLink(url);
		String cssClasses = INTERWIKI_LINK_CSS_CLASS + (cssClass != null ? (" " + cssClass) : "");
		if (StringUtils.isNotBlank(prefixText)) {
			element.addContent(prefixText + " ");
		}
		Element linkElement = new Element("a").setAttribute("class", cssClasses).setAttribute("href", link).setText(linkText);
		if (StringUtils.isNotBlank(popupText)) {
			linkElement.setAttribute("title", popupText);
		}
		// This null check comes after getUrlLink() has already dereferenced referableDto, so it
		// never guards that earlier call.
		if (referableDto != null) {
			String interwikiLink = referableDto.getInterwikiLink();
			if (StringUtils.isNotBlank(interwikiLink)) {
				linkElement.setAttribute(WIKI_LINK_ATTRIBUTE, JSPWikiMarkupParser.escapeHTMLEntities(interwikiLink));
				if (StringUtils.isNotBlank(targetDesc)) {
					linkElement.setAttribute(TARGET_DESC_ATTRIBUTE, JSPWikiMarkupParser.escapeHTMLEntities(targetDesc));
				}
			}
		}
		if (revision != null) {
			linkElement.setAttribute(REVISION_ATTRIBUTE, revision.toString());
		}

		element.setAttribute("class", INTERWIKI_LINK_CSS_CLASS);
		element.setAttribute("data-hover-tooltip", "true");
		// Only a Boolean true value sets the attribute; the string "true" does not.
		if (model.get("skipAlias") != null && model.get("skipAlias").equals(true)) {
			element.setAttribute("data-skip-alias", "true");
		}
		if (model.get("urlAnchor") != null) { // the tab name to open
			element.setAttribute("data-url-anchor", JSPWikiMarkupParser.escapeHTMLEntities((String) model.get("urlAnchor")));
		}
		// A ReferenceDto is unwrapped so the icon and tracker-item checks below see the target
		// object rather than the wrapper.
		if (referableDto instanceof ReferenceDto) {
			referableDto = ((ReferenceDto) referableDto).getDto();
		}
		// Icons are shown unless the wiki variable is exactly Boolean.FALSE; a missing or other
		// value keeps them.
		boolean useOutLinkImage = Boolean.FALSE.equals(context.getVariable("codebeamer.useOutlinkImage"));
		if (!useOutLinkImage) { // by default show icon for link
			ColoredEntityIconProvider coloredEntityIconProvider = ColoredEntityIconProvider.getInstance();
			String imgUrl = context.buildLink(coloredEntityIconProvider.getIconUrl(referableDto));
			element.addContent(new Element("img").setAttribute("src", imgUrl)
					.setAttribute("data-hover-tooltip-target", "")
					.setAttribute("style", String.format("background-color:%s; margin-right:2px;", coloredEntityIconProvider.getIconBgColor(referableDto)))
			);
		}
		element.addContent(linkElement);
		if (StringUtils.isNotBlank(suffixText)) {
			element.addContent(" " + suffixText);
		}
		if (referableDto instanceof TrackerItemDto || referableDto instanceof TrackerItemReferenceWrapperDto) {
			if (!useOutLinkImage) { // by default show icon for link
				try {
					// A TrackerItemReferenceWrapperDto that is not a TrackerItemDto fails this
					// cast. The catch below then logs at debug level and omits the button, while
					// the link itself is already in place.
					TrackerItemDto trackerItem = (TrackerItemDto) referableDto;
					if (BeanUtils.isItemsTrackerSupportsDocumentView(trackerItem)) {
						// add jump to document view button
						HttpServletRequest request = context.getHttpRequest();
						String jumpToDocumentViewUrl = WikiLinkUtils.createJumpToDocumentViewUrl(trackerItem);
						Element jumpToDocumentViewLinkElement = new Element("a")
								.setAttribute("class", "jumpToDocumentView")
								.setAttribute("title", ControllerUtils.getMessageSource(request).getMessage("wikilink.jumpToDocumentView.url.title" , null, request.getLocale()))
								.setAttribute("data-trackerId", trackerItem.getTracker().getId().toString())
								.setAttribute("data-trackerItemId", trackerItem.getId().toString())
								.setAttribute("data-url", jumpToDocumentViewUrl);
						String imgUrl = context.buildLink( "/images/jump_to_docview_small.png");
						jumpToDocumentViewLinkElement.addContent(new Element("img").setAttribute("src", imgUrl));

						// add to container
						element.addContent(jumpToDocumentViewLinkElement);
					}
				} catch (Throwable e) {
					logger.debug("Failed to render link to " + referableDto, e);
				}
			}
		}
		return element;
	}

	public static String escapeJspWikiStyleHeadingString(final String section) {
		// URL-encode the section first so special characters are handled
		String safeAnchor = URLCoder.encode(section);
		return JSPWikiMarkupParser.encodeSectionAnchor(safeAnchor);
	}


	/**
	 * Appends value to buf, creating buf when null. Numbers and dates use the context's formatting
	 * when a context is given. Null and empty collections render as "N/A". Collections are joined
	 * with ", " and each element is formatted recursively.
	 */
	public static StringBuilder format(CodeBeamerWikiContext context, Object value, StringBuilder buf) {
		if (buf == null) {
			buf = new StringBuilder();
		}
		if (value != null) {
			if (value instanceof Long) {
				buf.append(context != null? context.formatLong((Long)value) : value.toString());
			} else
			if (value instanceof Double) {
				buf.append(context != null ? context.formatDouble((Double)value) : value.toString());
			} else
			if (value instanceof Date) {
				buf.append(context != null ? context.formatDate((Date)value) : value.toString());
			} else
			if (value instanceof NamedDto) {
				buf.append(((NamedDto)value).getName());
			} else
			if (value instanceof Collection) {
				Collection<?> collection = (Collection<?>)value;
				if (collection.isEmpty()) {
					buf.append("N/A");
				} else {
					for (Iterator<?> it = collection.iterator(); it.hasNext(); ) {
						Object element = it.next();
						format(context, element, buf);
						if (it.hasNext()) {
							buf.append(", ");
						}
					}
				}
			} else {
				buf.append(value);
			}
		} else {
			buf.append("N/A");
		}
		return buf;
	}

	/** Replace the names surrounded by ${ }. */
	public static String replace(CodeBeamerWikiContext context, String template, Map<String, Object> model) {
		String result  = template;
		// Fast path: a blank template, or one with no "${", is returned unchanged, so a null
		// template yields null.
		if (StringUtils.isNotBlank(template) && template.contains("${")) {
			StringBuilder buf = new StringBuilder(template.length());
			for (int i = 0; i < template.length(); i++) {
				char ch = template.charAt(i);
				// A backslash makes the next character literal, so "\${x}" keeps "${x}" as text; a
				// trailing backslash is emitted as itself.
				if (ch == '\\') { // escape the next char
					if (i < template.length() - 1) {
						ch = template.charAt(++i);
					}
					buf.append(ch);
				} else
				if (ch == '$' && i < template.length() - 1 && template.charAt(i + 1) == '{') { // variable found
					int begin = i + 2;
					// An unclosed "${" runs to the end of the template, so "a${b" looks up "b" and
					// drops nothing after it.
					int end = template.indexOf('}', begin);
					if (end < begin) {
						end = template.length();
					}
					// Whitespace inside the braces is trimmed, and "${}" or "${ }" renders as
					// "N/A", because a null value is formatted that way.
					String var = StringUtils.trimToNull(template.substring(begin, end));
					Object val = model != null && var != null ? model.get(var) : null;
					format(context, val, buf);
					// The loop increment then steps past the closing brace.
					i = end;
				} else {
					buf.append(ch);
				}
			}
			result = buf.toString();
		}
		return result;
	}

	public interface  IReferenceNotFoundRenderer {
		String renderReferenceNotFound(CodeBeamerWikiContext context, ReferenceElement<?> referenceElement);
	}

}
