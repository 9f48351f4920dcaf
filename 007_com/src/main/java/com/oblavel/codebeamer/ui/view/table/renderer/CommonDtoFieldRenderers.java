/*
 * Builds the HTML and text fragments that tables, breadcrumbs and editor overlays show for tracker
 * items and other DTOs. These include icon images with tooltips, summaries prefixed by a bracketed
 * key, permission-aware summaries, attachment counts and wiki links. Localized fallback texts come
 * from the text retriever, icon data from the icon provider, and read permission from a field
 * handler the factory builds for each user. Several public methods build on each other: renderName
 * uses renderKeyAndId, both header methods use renderNameWithPermissionChecking, and the
 * breadcrumb also uses renderWikiLinkTitle. The fields are set once in the constructor and no
 * per-call state is kept.
 */
package com.oblavel.codebeamer.ui.view.table.renderer;

import com.oblavel.codebeamer.controller.support.shared.factory.TrackerItemFieldHandlerFactory;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.ItemLinkTitleWrapper;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.WikiLinkWrapper;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.TooltipRenderer;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
public class CommonDtoFieldRenderers implements DtoFieldRenderers {

	/**
	 * The %s is filled with the argument name passed beside it, e.g. "The object dto must not be
	 * null."
	 */
	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
	
	/**
	 * Same pattern for Validate.notBlank, which renderIconImage uses for the icon url and
	 * background.
	 */
	private static final String BLANK_MESSAGE_FORMAT = "The object %s must not be blank.";
	
	private final ColoredEntityIconProvider coloredEntityconProvider;
	private final LocalizedTextRetriever localizedTextRetriever;
	private final TooltipRenderer tooltipRenderer;
	private final TrackerItemFieldHandlerFactory trackerItemFieldHandlerFactory;
	
	@Autowired
	public CommonDtoFieldRenderers(ColoredEntityIconProvider coloredEntityconProvider, LocalizedTextRetriever localizedTextRetriever, TooltipRenderer tooltipRenderer, TrackerItemFieldHandlerFactory trackerItemFieldHandlerFactory) {
		// Every collaborator is checked at construction, so a missing bean fails when the bean is
		// created rather than on the first render.
		Validate.notNull(coloredEntityconProvider, NULL_MESSAGE_FORMAT, "coloredEntityIconProvider");
		Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
		Validate.notNull(tooltipRenderer, NULL_MESSAGE_FORMAT, "tooltipRenderer");
		Validate.notNull(trackerItemFieldHandlerFactory, NULL_MESSAGE_FORMAT, "trackerItemFieldHandlerFactory");
		
		this.coloredEntityconProvider = coloredEntityconProvider;
		this.localizedTextRetriever = localizedTextRetriever;
		this.tooltipRenderer = tooltipRenderer;
		this.trackerItemFieldHandlerFactory = trackerItemFieldHandlerFactory;
	}
	
	@Override
	public String renderIcon(BaseDto item, String contextPath) {
		Validate.notNull(item, NULL_MESSAGE_FORMAT, "dto");
		Validate.notNull(contextPath, NULL_MESSAGE_FORMAT, "contextPath");
		
		// The url and the background colour are fetched separately, and both must be non-blank or
		// renderIconImage throws.
		String iconUrl = coloredEntityconProvider.getIconUrl(item); 
		String iconBg = coloredEntityconProvider.getIconBgColor(item);
			
		String renderedIcon = renderIconImage(iconUrl, iconBg, contextPath);

		// The finished img tag is handed to the tooltip renderer, which returns it combined with
		// the item's tooltip.
		return tooltipRenderer.renderTooltip(item, renderedIcon);
	}

	@Override
	public String renderName(TrackerItemDto item, Locale locale, boolean escape) {
		Validate.notNull(item, NULL_MESSAGE_FORMAT, "dto");

		StringBuilder builder = new StringBuilder("");
		
		// Only a null summary is replaced by the localized placeholder; an empty summary is kept
		// as it is.
		String name = item.getReqIfSummary();
		
		if (name == null) {
			name = localizedTextRetriever.getText(locale, "tracker.view.layout.document.no.summary", "[No Summary]");
		}
		
		String keyAndId = renderKeyAndId(item);
		
		// renderKeyAndId returns an empty string for a blank key, so no prefix or space is added;
		// key "ABC-12" with summary "Login fails" gives "[ABC-12] Login fails".
		if(StringUtils.isNotBlank(keyAndId)){
			builder.append(keyAndId);
			builder.append(' ');
		}
		
		builder.append(name);

		// Escaping covers the whole built string, including the brackets and any fallback text.
		if (escape) {
			return HtmlUtils.htmlEscape(builder.toString());
		} else {
			return builder.toString();
		}
	}

	@Override
	public String renderNameWithoutKeyAndId(TrackerItemDto item, Locale locale, boolean escape) {
		Validate.notNull(item, NULL_MESSAGE_FORMAT, "dto");

		StringBuilder builder = new StringBuilder("");
		
		String name = item.getReqIfSummary();
		
		if (name == null) {
			name = localizedTextRetriever.getText(locale, "tracker.view.layout.document.no.summary", "[No Summary]");
		}
		
		builder.append(name);

		if (escape) {
			return HtmlUtils.htmlEscape(builder.toString());
		} else {
			return builder.toString();
		}
	}

	@Override
	public String renderNameWithPermissionChecking(UserDto user, Locale locale, TrackerItemDto item) {
		// Only the locale is validated here; user and item go straight to the field handler.
		Validate.notNull(locale, NULL_MESSAGE_FORMAT, "locale");
	
		String result = null;
		
		// 3 is the id of the summary field
		if (isFieldVisible(user, item, 3)) {
			// In the readable branch a null summary falls back to the same placeholder that
			// renderName uses.
			String name = item.getReqIfSummary();
			
			if (name == null) {
				result = localizedTextRetriever.getText(locale, "tracker.view.layout.document.no.summary", "[No Summary]");
			} else {
				result = name;
			}
		} else {
			// When the field is not readable, the summary is never read and a different localized
			// placeholder is returned.
			result = localizedTextRetriever.getText(locale, "tracker.view.layout.document.summary.not.readable", "[Summary not readable]");
		}
		
		return result;
	}

	@Override
	public String renderTitle(TrackerItemDto item, Locale locale, boolean escape) {
		Validate.notNull(item, NULL_MESSAGE_FORMAT, "dto");
		Validate.notNull(locale, NULL_MESSAGE_FORMAT, "locale");

		List<? extends ArtifactDto> attachments = item.getAttachments();
		
		String attachmentsLabel = localizedTextRetriever.getText(locale, "attachments.label", "attachments");
		
		// A null attachment list yields an empty string, while an empty list yields the label with
		// a count, e.g. "attachments: 0" with the default text.
		return attachments != null ? attachmentsLabel + ": " + attachments.size() : "";
	}

	@Override
	public String renderWikiLink(NamedDto item, HttpServletRequest request, String target) {
		// Delegates with the dependency badge switched off.
		return renderWikiLink(item, request, target, false);
	}

	@Override
	public String renderWikiLink(NamedDto item, HttpServletRequest request, String target, boolean showUnresolvedDependencyBadge) {
		Validate.notNull(item, NULL_MESSAGE_FORMAT, "dto");
		Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
		
		WikiLinkWrapper wikiLinkWrapper = new WikiLinkWrapper();
		// All badges stay hidden except the dependencies badge, which the flag controls.
		wikiLinkWrapper.hideBadges = Boolean.TRUE;
		wikiLinkWrapper.showDependenciesBadge = showUnresolvedDependencyBadge;
		wikiLinkWrapper.item = item;

		// A blank target leaves the wrapper's own target untouched.
		if (StringUtils.isNotBlank(target)) {
			wikiLinkWrapper.target = target;
		}
		
		// Trackers get their key in the link label, while other named items do not.
		if (item instanceof TrackerDto) {
			wikiLinkWrapper.useKeyInLabel = Boolean.TRUE;
		}
		
		return wikiLinkWrapper.render(request);
	}

	@Override
	public String renderWikiLinkTitle(NamedDto item, HttpServletRequest request) {
		Validate.notNull(item, NULL_MESSAGE_FORMAT, "dto");
		Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
		
		TrackerSimpleLayoutDecorator trackerSimpleLayoutDecorator = new TrackerSimpleLayoutDecorator(request);

		// The decorator is bound to the item through initRow before it is handed to the wrapper,
		// which renders the title using it.
		trackerSimpleLayoutDecorator.initRow(item, 0, 0);
		
		ItemLinkTitleWrapper itemLinkTitleWrapper = new ItemLinkTitleWrapper();
		itemLinkTitleWrapper.item = item;
		itemLinkTitleWrapper.decorator = trackerSimpleLayoutDecorator;
		
		return itemLinkTitleWrapper.render(request);
	}
	
	/**
	 * Renders the given key of the given item.
	 * Output: [key] 
	 * 
	 * @param item TrackerItemDto
	 * @return String, the rendered item
	 */
	@Override
	public String renderKeyAndId(TrackerItemDto item) {
		StringBuilder builder = new StringBuilder();
		
		// A null item or a blank key yields an empty string instead of an exception.
		if (item != null && StringUtils.isNotBlank(item.getKeyAndId())) {
			builder.append('[').append(item.getKeyAndId()).append(']');
		}
		
		return builder.toString();
	}
	
	/**
	 * Renders the given breadcrumbs item with specified user permission handling
	 * 
	 * @param user UserDto
	 * @param item TrackerItemDto
	 * @param request HttpServletRequest
	 * @return String, rendered breadcrumbs item
	 */
	@Override
	public String renderBreadcrumbLinkTitle(UserDto user, TrackerItemDto item, HttpServletRequest request) {
		final StringBuilder builder = new StringBuilder();
		
		// Uses the request locale, and joins the two parts as "summary; title".
		builder.append(renderNameWithPermissionChecking(user, request.getLocale(), item));
		builder.append(';').append(' ');
		builder.append(renderWikiLinkTitle(item, request));
		
		return builder.toString();
	}
	
	@Override
	public String renderEditorOverlayHeader(UserDto user, Locale locale, TrackerItemDto item) {
		final StringBuilder builder = new StringBuilder();

		builder.append("<span class=\"editor-overlay-item-name\">");
		// The summary is escaped because it is placed inside span markup; the result reads like
		// "Login fails » Edit #42".
		builder.append(HtmlUtils.htmlEscape(renderNameWithPermissionChecking(user, locale, item)));
		builder.append("</span>");
		builder.append("<span class=\"breadcrumbs-separator\">&raquo;</span>");
		builder.append(localizedTextRetriever.getText(locale, "wysiwyg.default.item.overlay.header", "Edit"));
		builder.append("<span class=\"editor-overlay-item-id\">").append('#').append(item.getId()).append("</span>");

		return builder.toString();
	}

	/**
	 * Render the icon image with the given parameter and return it as string.
	 * 
	 * @param imageurl String, the url of the image
	 * @param background String, the background color of the image
	 * @param contextPath String, prepended to the url if it does not start with it yet
	 * 	 
	 * @return String, the rendered part of the html as string
	 */
	private String renderIconImage(String imageurl, String background, String contextPath) {
		Validate.notBlank(imageurl, BLANK_MESSAGE_FORMAT, "imageurl");
		Validate.notBlank(background, BLANK_MESSAGE_FORMAT, "background");
		
		String imageUrlWithContextPath = imageurl;
		// Avoids a doubled prefix: with context path "/cb", the url "/images/x.png" becomes
		// "/cb/images/x.png", while "/cb/images/x.png" is kept as it is.
		if (!imageurl.startsWith(contextPath)) {
			imageUrlWithContextPath = contextPath + imageurl;
		}
		
		return "<img class=\"tableIcon\" style=\"background-color:" + background + "\" src=\"" + imageUrlWithContextPath + "\"/>";
	}
	
	private boolean isFieldVisible(UserDto user, TrackerItemDto item, int fieldId) {
		// A new handler is created for the given user on each call, and it decides readability for
		// the item and field id.
		TrackerItemFieldHandler trackerItemFieldHandler = trackerItemFieldHandlerFactory.createInstance(user);
		
		return trackerItemFieldHandler.isFieldReadable(item, fieldId);
	}
}
