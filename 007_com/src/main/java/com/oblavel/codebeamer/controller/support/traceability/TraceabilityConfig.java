/*
 * Holds the limits and defaults of the traceability feature, each with a built-in value. The
 * second constructor passes a Configuration, the "traceability" tag and this instance to
 * PropertyInjectorConfig. Field initializers run before that constructor body, so the defaults are
 * set first and any value set through the setters during injection replaces them. The setters take
 * any int, with no range check.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import com.oblavel.codebeamer.config.PropertyInjectorConfig;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Configuration properties of the Traceability feature
 */
public class TraceabilityConfig {

	private static final String TAG_NAME = "traceability";

	/**
	 * Leaves every setting at its built-in default.
	 */
	public TraceabilityConfig() {
	}

	public TraceabilityConfig(Configuration configuration) {
		super();
		// Any failure during injection, checked or unchecked, is rethrown inside a
		// RuntimeException, so construction fails rather than return a partly set object.
		try {
			new PropertyInjectorConfig(configuration, TAG_NAME, this);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public int getMaxFirstLevelElements() {
		return maxFirstLevelElements;
	}

	public void setMaxFirstLevelElements(int maxFirstLevelElements) {
		this.maxFirstLevelElements = maxFirstLevelElements;
	}

	public int getMaxAdditionalLevelElements() {
		return maxAdditionalLevelElements;
	}

	public void setMaxAdditionalLevelElements(int maxAdditionalLevelElements) {
		this.maxAdditionalLevelElements = maxAdditionalLevelElements;
	}

	public int getMaxFirstLevelElementsPerItem() {
		return maxFirstLevelElementsPerItem;
	}

	public void setMaxFirstLevelElementsPerItem(int maxFirstLevelElementsPerItem) {
		this.maxFirstLevelElementsPerItem = maxFirstLevelElementsPerItem;
	}

	public int getMaxAdditionalLevelElementsPerItem() {
		return maxAdditionalLevelElementsPerItem;
	}

	public void setMaxAdditionalLevelElementsPerItem(int maxAdditionalLevelElementsPerItem) {
		this.maxAdditionalLevelElementsPerItem = maxAdditionalLevelElementsPerItem;
	}

	public int getMaxTableViewReferencesPerItem() {
		return maxTableViewReferencesPerItem;
	}

	public void setMaxTableViewReferencesPerItem(int maxTableViewReferencesPerItem) {
		this.maxTableViewReferencesPerItem = maxTableViewReferencesPerItem;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isIgnoreRedundantsInBrowser() {
		return ignoreRedundantsInBrowser;
	}

	public void setIgnoreRedundantsInBrowser(boolean ignoreRedundantsInBrowser) {
		this.ignoreRedundantsInBrowser = ignoreRedundantsInBrowser;
	}

	public boolean isIgnoreRedundantsInTab() {
		return ignoreRedundantsInTab;
	}

	public void setIgnoreRedundantsInTab(boolean ignoreRedundantsInTab) {
		this.ignoreRedundantsInTab = ignoreRedundantsInTab;
	}

	@Override
	public String toString() {
		// Lists every field by reflection, so a new field shows up here with no change.
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * The limits for a whole level default to 25000, while the per-item limits below default to
	 * 500 and 200.
	 */
	private int maxFirstLevelElements = 25000;

	private int maxAdditionalLevelElements = 25000;

	private int maxFirstLevelElementsPerItem = 500;

	private int maxAdditionalLevelElementsPerItem = 200;

	private int maxTableViewReferencesPerItem = 20;

	private int pageSize = 50;

	/**
	 * Redundant items are ignored by default in both the browser and the tab.
	 */
	private boolean ignoreRedundantsInBrowser = true;

	private boolean ignoreRedundantsInTab = true;
}
