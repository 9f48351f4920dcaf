/*
 * Renders an artifact type meta as an icon whose tooltip is the escaped metadata text. Both
 * constructors fix the detail level to ADVANCED, and the second takes the icon URL from the
 * artifact, so its owner must not be null.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Meta extension for artifact type field, rendered as an icon.
 */
public class ArtifactTypeMeta extends SearchResultMeta {
	private String iconUrl;
	private String contextPath;
	
	public ArtifactTypeMeta(Enum ordinal, String title, String metadata, ArtifactDto owner, final String contextPath, final String iconUrl) {
		super(ordinal,title,metadata,MetaDetailLevel.ADVANCED,owner);
		this.contextPath = contextPath;
		this.iconUrl = iconUrl;
	}

	public ArtifactTypeMeta(Enum ordinal, String title, String metadata, ArtifactDto owner, final String contextPath) {
		super(ordinal,title,metadata,MetaDetailLevel.ADVANCED,owner);
		this.contextPath = contextPath;
		this.iconUrl = owner.getIconUrl();
	}
	
	@Override
	public String getMetadata() {
		ArtifactDto artifact = (ArtifactDto) getOwner();
		StringBuffer meta = new StringBuffer();
		
		// Without an owner artifact the meta renders as an empty string.
		if(artifact != null){
			meta.append("<img src=\"" + getIconUrl() + "\" ");
			meta.append("title=\"" + StringEscapeUtils.escapeHtml(super.getMetadata()) + "\" ");

			meta.append("></img>");
		}
		
		return meta.toString();
	}
	
	private String getIconUrl(){
		// prefix the context path, adding the separator if the icon url has none
		if(!StringUtils.startsWith(iconUrl, "/")){
			return contextPath + "/" + iconUrl;
		}
		return contextPath + iconUrl;
	}
}
