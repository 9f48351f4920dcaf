/*
 * Holds the settings of an Excel export as a mutable bean. Interwiki links for references are on
 * by default and the other flags are off. setAddInterwikiLinkForReferences and
 * setExportDatesAsUserFormattedStrings return this so calls can be chained, while the other
 * setters return nothing.
 */
package com.oblavel.codebeamer.controller.importexport;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ExcelExportOptions {
	private boolean addInterwikiLinkForReferences = true;
	private boolean criticalFieldShow = false;
	/**
	 * Starts as an empty map, so the getter returns null only if a caller sets null.
	 */
	private Map<String, String> modifyableFields = new HashMap<>();
	private boolean exportDatesAsUserFormattedStrings = false;

	public ExcelExportOptions setAddInterwikiLinkForReferences(boolean addInterwikiLinkForReferences) {
		this.addInterwikiLinkForReferences = addInterwikiLinkForReferences;
		return this;
	}

	public boolean isAddInterwikiLinkForReferences() {
		return this.addInterwikiLinkForReferences;
	}

	public boolean isCriticalFieldShow() {
		return criticalFieldShow;
	}

	public void setCriticalFieldShow(boolean criticalFieldShow) {
		this.criticalFieldShow = criticalFieldShow;
	}

	public Map<String, String> getModifyableFields() {
		return modifyableFields;
	}

	/**
	 * Stores the caller's map itself, so later changes to it show through the getter.
	 */
	public void setModifyableFields(Map<String, String> modifyableFields) {
		this.modifyableFields = modifyableFields;
	}

	public boolean isExportDatesAsUserFormattedStrings() {
		return exportDatesAsUserFormattedStrings;
	}

	/**
	 * To Export date field values as user-formatted strings instead of raw dates.
	 */
	public ExcelExportOptions setExportDatesAsUserFormattedStrings(boolean exportDatesAsUserFormattedStrings) {
		this.exportDatesAsUserFormattedStrings = exportDatesAsUserFormattedStrings;
		return this;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
