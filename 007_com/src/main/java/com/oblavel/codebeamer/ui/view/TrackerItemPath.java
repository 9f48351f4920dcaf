/*
 * JSP tag that writes a tracker item as a breadcrumb: one link for each parent, separated by slash
 * spans, then the item's own link, optionally followed by a version badge. Each link comes from
 * the entity reference manager and is parsed with Jsoup, which may rewrite revision query
 * parameters and copy the tag's dynamic attributes onto every anchor. The class dynamic attribute
 * is shared state: parent links get it with pathItem appended, then it is restored before the item
 * itself is rendered. doFinally resets the flags to their defaults so a reused tag instance starts
 * from them.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ReferenceSettingManager;
import com.oblavel.codebeamer.manager.trackeritems.TrackerItemPathBuilder;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class TrackerItemPath extends RequestContextAwareTag implements DynamicAttributes{

	private TrackerItemDto item;

	private boolean showVersionBadges = true;
	
	private boolean versionedLinks = true;	

	private boolean rewriteRevisionToVersion = false;

	@Autowired
	private ReferenceSettingManager referenceSettingManager;
	
	/**
	 * @return the item
	 */
	public TrackerItemDto getItem() {
		return item;
	}

	/**
	 * @param item the item to set
	 */
	public void setItem(TrackerItemDto item) {
		this.item = item;
	}

	private HttpServletRequest getRequest() {
		return (HttpServletRequest)pageContext.getRequest();
	}

	@SuppressWarnings("unchecked")
	protected List<TrackerItemDto> getParents(TrackerItemDto item) {
		// Parents are collected by a path builder created for the current user.
		UserDto user = ControllerUtils.getCurrentUser(getRequest());
		TrackerItemPathBuilder builder = new TrackerItemPathBuilder(user);
		return builder.collectParents(item);
	}


	@Override
	protected int doStartTagInternal() throws Exception {
		// Injects fields such as referenceSettingManager here, before renderItemLink uses them.
		ControllerUtils.autoWire(this, getRequest());

		Writer out = pageContext.getOut();
		List<TrackerItemDto> parents = getParents(item);
				
		String oldCSSClass = getCssClass();
		if (!CollectionUtils.isEmpty(parents)) {
			// For example, class foo becomes foo pathItem, and a missing class becomes just
			// pathItem.
			setCssClass((StringUtils.defaultString(oldCSSClass) + " pathItem").trim());
			for (TrackerItemDto parent : parents) {
				renderItemLink(out, parent, false);
				out.write("<span class='pathItem'>/</span>");
			}
		}

		setCssClass(oldCSSClass);
		// Only the item's own link may carry a version badge; parent links never do.
		renderItemLink(out, item, showVersionBadges);

		return SKIP_BODY;
	}

	public boolean isShowVersionBadges() {
		return showVersionBadges;
	}

	public void setShowVersionBadges(boolean pShowVersionBadges) {
		this.showVersionBadges = pShowVersionBadges;
	}

	public boolean isVersionedLinks() {
		return versionedLinks;
	}

	public void setVersionedLinks(boolean pVersionedLinks) {
		this.versionedLinks = pVersionedLinks;
		// Turning versioned links off also turns badges off, but a later
		// setShowVersionBadges(true) switches them back on, so the order in which attributes are
		// set matters.
		if (pVersionedLinks == false) {
			setShowVersionBadges(false);
		}
	}

	@Override
	public void doFinally() {
		super.doFinally();
		showVersionBadges = true;
		versionedLinks = true;
		this.rewriteRevisionToVersion = false;
	}

	private void renderItemLink(Writer writer, TrackerItemDto elem, boolean _showVersionBadges) throws IOException {
		final HttpServletRequest request = getRequest();

		ReferableDto ref;
		if (versionedLinks) {
			ref = VersionReferenceDto.of(elem);
		} else {
			ref = ReferenceDto.of(elem);
		}

		String html = EntityReferenceManager.getInstance().getReference(request, request.getContextPath(), request.getLocale(), ref);
		if (_showVersionBadges) {
			html = html + referenceSettingManager.renderVersionBadge(elem.getId(), elem.getVersion());
		}
		html = modifyLinks(html);
		writer.write(html);
	}

	/// map for dynamic, unknown attributes
	private Map<String, Object>      dynamicAttributes = new LinkedHashMap<String, Object>();

	/**  @see DynamicAttributes#setDynamicAttribute(String, String, Object) */
	@Override
	public void setDynamicAttribute(String uri, String localName, Object value) throws JspException {
		// Only the local name is kept; a repeated name overwrites the earlier value, and insertion
		// order is kept when attributes are applied.
		dynamicAttributes.put(localName, value);
	}

	private String modifyLinks(String html) {
		final Document doc = Jsoup.parse(html);
		final Elements links = doc.select("a");
		String modified = html;
		// Without any anchor the input is returned unchanged, so Jsoup's re-serialised body is
		// used only when anchors exist.
		if (!links.isEmpty()) {
			if (this.rewriteRevisionToVersion) {
				for (Element link : links) {
					String href = link.attr("href");
					if (StringUtils.isBlank(href)) {
						continue;
					}

					// For example, item?revision=3&x=1 becomes item?version=3&x=1; only parameters
					// introduced by ? or & are changed.
					href = StringUtils.replaceEach(href, new String[]{"?revision="}, new String[]{"?version="});
					href = StringUtils.replaceEach(href, new String[]{"&revision="}, new String[]{"&version="});
					link.attr("href", href);
				}
			}
			if (!dynamicAttributes.isEmpty()) {
				for (String attr : dynamicAttributes.keySet()) {
					Object value = dynamicAttributes.get(attr);
					// Elements.attr sets the attribute on every anchor at once, replacing any
					// value the link already had.
					links.attr(attr, String.valueOf(value));
				}
			}
			modified = doc.body().html();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Original HTML:<" + html + ">, modified:<" + modified + ">");
		}
		return modified;
	}

	private String getCssClass() {
		return (String) dynamicAttributes.get("class");
	}

	private void setCssClass(String cssClass) {
		// Removing the key instead of storing null keeps a missing class from being written as the
		// text null by String.valueOf on the anchors.
		if (cssClass == null) {
			dynamicAttributes.remove("class");
		} else {
			dynamicAttributes.put("class", cssClass);
		}
	}

	public void setRewriteRevisionToVersion(boolean rewriteRevisionToVersion) {
		this.rewriteRevisionToVersion = rewriteRevisionToVersion;
	}

	public boolean isRewriteRevisionToVersion() {
		return rewriteRevisionToVersion;
	}
}
