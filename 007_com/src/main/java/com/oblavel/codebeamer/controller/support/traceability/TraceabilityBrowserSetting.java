/*
 * Serializable bean for one traceability browser setting. It holds a name, the starting tracker
 * and view, the initial tracker list and cbQL query as text, and the tracker list. Flags choose
 * incoming and outgoing associations and relations, children, descriptions, folder exclusion and
 * redundant-item handling. It stores values only, and TraceabilityBrowserExtendedSetting copies
 * all of them and turns them into request parameters.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import java.io.Serializable;

public class TraceabilityBrowserSetting implements Serializable {

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	public String getInitialTrackerList() {
		return initialTrackerList;
	}

	public void setInitialTrackerList(String initialTrackerList) {
		this.initialTrackerList = initialTrackerList;
	}

	public String getInitialCbQL() {
		return initialCbQL;
	}

	public void setInitialCbQL(String initialCbQL) {
		this.initialCbQL = initialCbQL;
	}

	public String getTrackerList() {
		return trackerList;
	}

	public void setTrackerList(String trackerList) {
		this.trackerList = trackerList;
	}

	public boolean isShowAssociations() {
		return showAssociations;
	}

	public void setShowAssociations(boolean showAssociations) {
		this.showAssociations = showAssociations;
	}

	public boolean isShowRelations() {
		return showRelations;
	}

	public void setShowRelations(boolean showRelations) {
		this.showRelations = showRelations;
	}

	public boolean isShowOutgoingAssociations() {
		return showOutgoingAssociations;
	}

	public void setShowOutgoingAssociations(boolean showOutgoingAssociations) {
		this.showOutgoingAssociations = showOutgoingAssociations;
	}

	public boolean isShowOutgoingRelations() {
		return showOutgoingRelations;
	}

	public void setShowOutgoingRelations(boolean showOutgoingRelations) {
		this.showOutgoingRelations = showOutgoingRelations;
	}

	public boolean isExcludeFolders() {
		return excludeFolders;
	}

	public void setExcludeFolders(boolean excludeFolders) {
		this.excludeFolders = excludeFolders;
	}

	public boolean isShowChildren() {
		return showChildren;
	}

	public void setShowChildren(boolean showChildren) {
		this.showChildren = showChildren;
	}

	public boolean isShowDescription() {
		return showDescription;
	}

	public void setShowDescription(boolean showDescription) {
		this.showDescription = showDescription;
	}

	public boolean isIgnoreRedundants()
	{
		return ignoreRedundants;
	}

	public void setIgnoreRedundants(boolean ignoreRedundants)
	{
		this.ignoreRedundants = ignoreRedundants;
	}

	public String getLevelReferenceTypes() {
		return levelReferenceTypes;
	}

	public void setLevelReferenceTypes(String levelReferenceTypes) {
		this.levelReferenceTypes = levelReferenceTypes;
	}

	private String name;

	/**
	 * Boxed, so an unset tracker stays null and shows as "null" in the extended setting's query
	 * string; viewId works the same way.
	 */
	private Integer trackerId;

	private Integer viewId;

	private String initialTrackerList;

	/**
	 * The extended setting URL-decodes this into decodedInitialCbQL and URL-encodes it again for
	 * its query string; null leaves both out.
	 */
	private String initialCbQL;

	private String trackerList;

	/**
	 * Sent as showIncomingAssociations in the extended setting's query string.
	 */
	private boolean showAssociations;

	/**
	 * Sent as showIncomingRelations in the extended setting's query string.
	 */
	private boolean showRelations;

	private boolean showOutgoingAssociations;

	private boolean showOutgoingRelations;

	/**
	 * Sent as excludeFoldersAndInformation in the extended setting's query string.
	 */
	private boolean excludeFolders;

	private boolean showChildren;

	private boolean showDescription = false;

	private boolean ignoreRedundants;

	/**
	 * Null makes the extended setting's query string leave out levelReferenceTypes entirely.
	 */
	private String levelReferenceTypes = null;
}
