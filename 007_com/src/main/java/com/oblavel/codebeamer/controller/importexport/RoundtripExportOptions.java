/*
 * Holds the flags that control what an export includes and whether the exported content and
 * properties can be edited and read back. Most setters just assign, but setSimpleExport turns off
 * the editing-related flags and ties plugin rendering to its value, so call it before adjusting
 * those flags one by one. Some setters return this for chaining, while others return void.
 * getBaselineRevision returns null here and is overridden by subclasses.
 */
package com.oblavel.codebeamer.controller.importexport;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Options of the roundtrip export.
 */
public class RoundtripExportOptions {

	private boolean simpleExport = false;

	private boolean contentEditable = true;

	private boolean addEditableMarkers = true;

	private boolean exportProperties = true;

	private boolean exportItemHistory = false;

	private boolean propertiesEditable = true;

	private boolean exportComments = false;

	private boolean externalLinks = false;

	/**
	 * The command subclass sets this to true when exporting from a baseline.
	 */
	private boolean linksVersioned = false;

	private boolean exportPropertiesForFolders = false;

	private boolean exportPluginsAsSource = true;

	private boolean exportTestCasesWithTestSteps = false;

	private boolean exportReviews;

	private boolean exportReviewComments;

	/**
	 * Passing true turns off content and property editing, comments and editable markers; passing
	 * false leaves those as they are but always sets plugins-as-source back on. Example:
	 * setSimpleExport(false) after setExportPluginsAsSource(false) sets the plugin flag back to
	 * true.
	 */
	public void setSimpleExport(boolean simpleExport) {
		this.simpleExport = simpleExport;
		if (simpleExport) {
			// a simple export turns off the editing related options
			setContentEditable(false);
			setPropertiesEditable(false);
			setExportComments(false);
			setAddEditableMarkers(false);
		}

		setExportPluginsAsSource(!simpleExport);
	}

	public boolean isSimpleExport() {
		return simpleExport;
	}

	public boolean isContentEditable() {
		return contentEditable;
	}

	public void setContentEditable(boolean contentEditable) {
		this.contentEditable = contentEditable;
	}

	public boolean isExportProperties() {
		return exportProperties;
	}

	public void setExportProperties(boolean exportProperties) {
		this.exportProperties = exportProperties;
	}

	public boolean isExportItemHistory() {
		return exportItemHistory;
	}

	public void setExportItemHistory(boolean exportItemHistory) {
		this.exportItemHistory = exportItemHistory;
	}

	public boolean isPropertiesEditable() {
		return propertiesEditable;
	}

	public void setPropertiesEditable(boolean propertiesEditable) {
		this.propertiesEditable = propertiesEditable;
	}

	public boolean isExportComments() {
		return exportComments;
	}

	/**
	 * Returns this so the call can be chained with the other fluent setters.
	 */
	public RoundtripExportOptions setExportComments(boolean fillRoundTripComments) {
		this.exportComments = fillRoundTripComments;
		return this;
	}

	public boolean isExternalLinks() {
		return externalLinks;
	}

	public RoundtripExportOptions setExternalLinks(boolean externalLinks) {
		this.externalLinks = externalLinks;
		return this;
	}

	public boolean isExportPropertiesForFolders() {
		return exportPropertiesForFolders;
	}

	public RoundtripExportOptions setExportPropertiesForFolders(boolean exportPropertiesForFolders) {
		this.exportPropertiesForFolders = exportPropertiesForFolders;
		return this;
	}

	public boolean isExportPluginsAsSource() {
		return exportPluginsAsSource;
	}

	public void setExportPluginsAsSource(boolean exportPluginsAsSource) {
		this.exportPluginsAsSource = exportPluginsAsSource;
	}

	public boolean isAddEditableMarkers() {
		return addEditableMarkers;
	}

	public void setAddEditableMarkers(boolean addEditableMarkers) {
		this.addEditableMarkers = addEditableMarkers;
	}

	public boolean isExportTestCasesWithTestSteps() {
		return exportTestCasesWithTestSteps;
	}

	public void setExportTestCasesWithTestSteps(boolean exportTestCasesWithTestSteps) {
		this.exportTestCasesWithTestSteps = exportTestCasesWithTestSteps;
	}

	public boolean isLinksVersioned() {
		return linksVersioned;
	}

	public RoundtripExportOptions setLinksVersioned(boolean linksVersioned) {
		this.linksVersioned = linksVersioned;
		return this;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Null means no baseline; a subclass returns the id of its baseline.
	 */
	protected Integer getBaselineRevision() {
		return null;
	}

	public boolean isExportReviews() {
		return exportReviews;
	}

	public void setExportReviews(boolean exportReviews) {
		this.exportReviews = exportReviews;
	}

	public boolean isExportReviewComments() {
		return exportReviewComments;
	}

	public void setExportReviewComments(boolean exportReviewComments) {
		this.exportReviewComments = exportReviewComments;
	}
}
