package com.oblavel.codebeamer.wicket.pages.sysadmin;

import com.oblavel.codebeamer.Config;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * This stores the IP filter configuration
 * 
 * We need a bean that responds to getters and setters for the Wicket model
 * 
 */
public class IPFilterConfigurationModel implements Serializable {

	private String globalIPFilter = "";
	private String sourceViewingFilter = "";
	
	/**
	 * Reads the current configuration once, when the page creates the model; later config changes
	 * are not picked up.
	 */
	public IPFilterConfigurationModel() {
		/* we want to store non-null values to prevent - at least - NPEs when render that */
		globalIPFilter = StringUtils.defaultIfEmpty(Config.getIpFilterConfig().getGlobalIPFilterText(), "");
		sourceViewingFilter = StringUtils.defaultIfEmpty(Config.getIpFilterConfig().getSourcesIPFilterText(), "");
	}

	public String getGlobalIPFilter() {
		return globalIPFilter;
	}

	public void setGlobalIPFilter(String globalIPFilter) {
		this.globalIPFilter = globalIPFilter;
	}

	public String getSourceViewingFilter() {
		return sourceViewingFilter;
	}

	public void setSourceViewingFilter(String sourceViewingFilter) {
		this.sourceViewingFilter = sourceViewingFilter;
	}
	
	
	@Override
	public String toString() {
		// Logs all fields, including the full filter texts.
		return ReflectionToStringBuilder.toString(this);
	}
}
