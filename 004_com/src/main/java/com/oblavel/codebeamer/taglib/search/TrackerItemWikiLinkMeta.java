package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import org.apache.commons.lang.StringUtils;

/**
 * Special SearchResultMeta that wraps a tracker item and renders its wiki link, optionally with the item's icon.
 * Additionally, closed items are wrapped in a "closedItem" span.
 */
public class TrackerItemWikiLinkMeta extends SearchResultMeta {

	/**
	 * Constructor that provides tracker item to extends wiki link with.
	 */
	public TrackerItemWikiLinkMeta(Enum ordinal, String title, String metadata, TrackerItemDto owner) {
		super(ordinal, title, metadata, owner);
	}

	/**
	 * Constructor that provides tracker item to extends wiki link with.
	 */
	public TrackerItemWikiLinkMeta(Enum ordinal, String title, String metadata, MetaDetailLevel detailLevel, TrackerItemDto owner) {
		super(ordinal, title, metadata, detailLevel, owner);
	}

	/**
	 * Over-writes metadata with the rendered wiki link of the owner tracker item.
	 * @see com.oblavel.codebeamer.taglib.search.SearchResultMeta#getMetadata()
	 */
	@Override
	public String getMetadata() {
		// Ignores the stored metadata text; the owner must be a TrackerItemDto or the cast throws.
		return getRenderedWikiLink((TrackerItemDto)getOwner());
	}

	/**
	 * Returns "" for a null item. The icon is prepended only when requested, the trimmed icon URL
	 * is non-empty and a context path is given.
	 */
	public static String getRenderedWikiLink(TrackerItemDto item, boolean withIcon, String contextPath) {
		final StringBuilder wikiLink = new StringBuilder();

		if(item != null) {
			final String iconUrl = StringUtils.trimToNull(item.getIconUrl());
			if(withIcon && iconUrl != null && contextPath != null) {
				wikiLink.append("<img src=\"" + contextPath + iconUrl + "\"/>");
			}
			if(item.isClosed()) {
				wikiLink.append("<span class=\"closedItem\">");
				wikiLink.append(item.getInterwikiLink());
				wikiLink.append("</span>");
			} else {
				wikiLink.append(item.getInterwikiLink());
			}
		}

		return wikiLink.toString();
	}

	/**
	 * Renders the link without an icon.
	 */
	public static String getRenderedWikiLink(TrackerItemDto item) {
		return getRenderedWikiLink(item, false, null);
	}

}
