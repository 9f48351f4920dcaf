/*
 * Metadata entry that shows an artifact's type as an icon image whose tooltip is the type text,
 * always at the advanced detail level.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ArtifactTypeMeta extends SearchResultMeta {

	private String iconUrl;
	private String contextPath;

	public ArtifactTypeMeta(String title, String metadata, ArtifactDto owner, String contextPath, String iconUrl) {
		super(title, metadata, MetaDetailLevel.ADVANCED, owner);
		this.contextPath = contextPath;
		this.iconUrl = iconUrl;
	}

	/**
	 * Reads the icon from the owning artifact, so this constructor needs a non-null owner.
	 */
	public ArtifactTypeMeta(String title, String metadata, ArtifactDto owner, String contextPath) {
		super(title, metadata, MetaDetailLevel.ADVANCED, owner);
		this.contextPath = contextPath;
		this.iconUrl = owner.getIconUrl();
	}

	@Override
	public String getMetadata() {
		// Returns an empty string when the owner is null. The title text is HTML-escaped; the icon
		// URL is not.
		ArtifactDto artifact = (ArtifactDto) getOwner();
		StringBuffer meta = new StringBuffer();
		if (artifact != null) {
			meta.append("<img src=\"" + getIconUrl() + "\" ");
			meta.append("title=\"" + StringEscapeUtils.escapeHtml(super.getMetadata()) + "\" ");
			meta.append("></img>");
		}
		return meta.toString();
	}

	private String getIconUrl() {
		// Inserts a slash only when the icon URL lacks one: "/cb" with "images/a.gif" gives
		// "/cb/images/a.gif", and so does "/cb" with "/images/a.gif".
		if (!StringUtils.startsWith(iconUrl, "/")) {
			return contextPath + "/" + iconUrl;
		}
		return contextPath + iconUrl;
	}

}
