package com.oblavel.codebeamer.config;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * CodeBeamer Breadcrumbs configuration
 *
 */
public class BreadcrumbsConfig implements Cloneable {

	private static final String BREADCRUMBS_TAG_NAME = "breadcrumbs";

	private String replacementString = "~";

	private boolean middle = true;

	private Integer lastLabelMaxSize = 100;

	private Integer labelMaxSize = 50;

	private boolean abbreviateLast = false;

	public BreadcrumbsConfig(Configuration config) {
		try {
			// Fills the fields from the breadcrumbs element; fields left unset keep the defaults
			// declared above.
			new PropertyInjectorConfig(config, BREADCRUMBS_TAG_NAME, this);
		} catch (Exception e) {
			// Any injection failure is rethrown unchecked, so construction fails rather than
			// yielding a half-filled config.
			throw new RuntimeException(e);
		}
	}

	public BreadcrumbsConfig() {
		super();
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	@Override
	public BreadcrumbsConfig clone() {
		try {
			return (BreadcrumbsConfig) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @return the replacementString
	 */
	public String getReplacementString() {
		return this.replacementString;
	}

	/**
	 * @param replacementString the replacementString to set
	 */
	public void setReplacementString(String replacementString) {
		this.replacementString = replacementString;
	}

	/**
	 * @return the middle
	 */
	public boolean isMiddle() {
		return this.middle;
	}

	/**
	 * @param middle the middle to set
	 */
	public void setMiddle(boolean middle) {
		this.middle = middle;
	}

	/**
	 * @return the lastLabelMaxSize
	 */
	public Integer getLastLabelMaxSize() {
		return this.lastLabelMaxSize;
	}

	/**
	 * @param lastLabelMaxSize the lastLabelMaxSize to set
	 */
	public void setLastLabelMaxSize(Integer lastLabelMaxSize) {
		this.lastLabelMaxSize = lastLabelMaxSize;
	}

	/**
	 * @return the labelMaxSize
	 */
	public Integer getLabelMaxSize() {
		return this.labelMaxSize;
	}

	/**
	 * @param labelMaxSize the labelMaxSize to set
	 */
	public void setLabelMaxSize(Integer labelMaxSize) {
		this.labelMaxSize = labelMaxSize;
	}

	/**
	 * @return the abbreviateLast
	 */
	public boolean isAbbreviateLast() {
		return this.abbreviateLast;
	}

	/**
	 * @param abbreviateLast the abbreviateLast to set
	 */
	public void setAbbreviateLast(boolean abbreviateLast) {
		this.abbreviateLast = abbreviateLast;
	}
}
