package com.oblavel.codebeamer.controller.support.traceability;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Holds the parameters of a traceability wiki command; every field starts as null and the setters
 * only store values, so a null always means "not given" and callers have to supply any default.
 */
public class TraceabilityParameters extends AbstractWikiPluginCommand {
	private String trackerList = null;
	private String initialTrackerList = null;
	private String initialCbQL = null;
	/**
	 * These four flags are Boolean rather than boolean, so a null getter result means unset, which
	 * is not the same as false; unboxing them without a null check throws.
	 */
	private Boolean showIncomingAssociations = null;
	private Boolean showOutgoingAssociations = null;
	private Boolean showIncomingRelations = null;
	private Boolean showOutgoingRelations = null;
	private Boolean excludeFoldersAndInformation = null;
    /**
     * Kept as the raw semicolon-separated string; nothing in this class parses or validates it.
     */
    private String levelReferenceTypes = null;
    private Boolean showChildren = null;
	/**
	 * Both IDs are nullable; null means no initial item and no baseline.
	 */
	private Integer initialTrackerItemId = null;
	private Integer baselineId = null;

	private Boolean reverseArrows = null;
	private Boolean hideHeader = null;
	private String preset = null;
	private Boolean hideWikiBox = null;
	private Boolean ignoreRedundants = null;
	/**
	 * Only these two flags have a non-null initial value (FALSE), so their getters return null
	 * only after an explicit set of null.
	 */
	private Boolean showDescription = Boolean.FALSE;
	private Boolean showSCMCommits = Boolean.FALSE;

	/**
	 * Returns the raw comma-separated picker list exactly as set, or null if none was given.
	 */
	public String getTrackerList() {
		return this.trackerList;
	}

	/**
	 * Comma separated list of board and tracker pickers.
	 * Board pickers can be expressed as: Board ID.
	 * Tracker pickers can be expressed as: Tracker ID or Tracker ID:Branch ID or Tracker ID:Branch ID/Baseline ID.
	 */
	public void setTrackerList(String trackerList) {
		this.trackerList = trackerList;
	}

	public String getInitialTrackerList() {
		return this.initialTrackerList;
	}

	/**
	 * Comma separated list of tracker and board pickers to filter the initial data.
	 * @see #setTrackerList(String) for expressing tracker/board picker.
	 */
	public void setInitialTrackerList(String initialTrackerList) {
		this.initialTrackerList = initialTrackerList;
	}

	public String getInitialCbQL() {
		return this.initialCbQL;
	}

	/**
	 * CbQL expression to filter the initial data.
	 */
	public void setInitialCbQL(String initialCbQL) {
		this.initialCbQL = initialCbQL;
	}

	public Boolean getShowIncomingAssociations() {
		return this.showIncomingAssociations;
	}

	/**
	 * yes|true to show "Incoming" arrows.
	 * no|false to hide it. Default: yes;
	 */
	public void setShowIncomingAssociations(Boolean showIncomingAssociations) {
		this.showIncomingAssociations = showIncomingAssociations;
	}

	public Boolean getShowOutgoingAssociations() {
		return this.showOutgoingAssociations;
	}

	/**
	 * yes|true to show "Outgoing" arrows.
	 * no|false to hide it. Default: yes;
	 */
	public void setShowOutgoingAssociations(Boolean showOutgoingAssociations) {
		this.showOutgoingAssociations = showOutgoingAssociations;
	}

	public Boolean getShowIncomingRelations() {
		return this.showIncomingRelations;
	}

	/**
	 * yes|true to show "Incoming" relational arrows.
	 * no|false to hide it. Default: yes;
	 */
	public void setShowIncomingRelations(Boolean showIncomingRelations) {
		this.showIncomingRelations = showIncomingRelations;
	}

	public Boolean getShowOutgoingRelations() {
		return this.showOutgoingRelations;
	}

	/**
	 * yes|true to show "Outgoing" relational arrows.
	 * no|false to hide it. Default: yes;
	 */
	public void setShowOutgoingRelations(Boolean showOutgoingRelations) {
		this.showOutgoingRelations = showOutgoingRelations;
	}

	public Boolean getExcludeFoldersAndInformation() {
		return this.excludeFoldersAndInformation;
	}

	/**
	 * Exclude folder items and information items from the diagram.
	 * Default: false
	 */
	public void setExcludeFoldersAndInformation(Boolean excludeFoldersAndInformation) {
		this.excludeFoldersAndInformation = excludeFoldersAndInformation;
	}

	public String getLevelReferenceTypes() {
		return this.levelReferenceTypes;
	}

	/**
	 * Semicolon separated list of reference types. The format of each element:
	 *    level 0,-1,1,2,3,4
	 *	   reference types 56,72,71,E89,63
	 *
	 *  Set Pmin=Pmax=0 to get references on the same hierarchy level only.
	 *  Example: levelReferenceTypes=-2,0:;-1,-2:56,72,71,63;-2,2,-1,1:E89
	 *           For parent and sub items: levelReferenceTypes=-1,1:50,60;0,0:8,2;1,-1:50,60
	 *           For multiple parents: levelReferenceTypes=-1:50,60,72;-2,-1:71
	 */
	public void setLevelReferenceTypes(String levelReferenceTypes) {
		this.levelReferenceTypes = levelReferenceTypes;
	}

	public Boolean getShowChildren() {
		return this.showChildren;
	}

	/**
	 * yes|true to show child issues.
	 * Child issues are presented as parent-child pair relations.
	 */
	public void setShowChildren(Boolean showChildren) {
		this.showChildren = showChildren;
	}

	public Integer getInitialTrackerItemId() {
		return this.initialTrackerItemId;
	}

	/**
	 * Tracker item identifier to filter the initial data.
	 */
	public void setInitialTrackerItemId(Integer initialTrackerItemId) {
		this.initialTrackerItemId = initialTrackerItemId;
	}

	public Integer getBaselineId() {
		return this.baselineId;
	}

	/**
	 * Identifier of baseline to compare with.
	 */
	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}

	public Boolean getReverseArrows() {
		return this.reverseArrows;
	}

	/**
	 * yes|true to show reverse arrows.
	 * no|false to hide it. Default: no;
	 */
	public void setReverseArrows(Boolean reverseArrows) {
		this.reverseArrows = reverseArrows;
	}


	public Boolean getHideHeader() {
		return this.hideHeader;
	}

	/**
	 * yes|true to hide the header at the top of the page.
	 */
	public void setHideHeader(Boolean hideHeader) {
		this.hideHeader = hideHeader;
	}

	public String getPreset() {
		return this.preset;
	}

	/**
	 * Name of preset. Possible values: <br>
	 * <b>charactersExchangedWithSystem</b> - Show "Characters exchanged with system" preset <br>
	 * <b>featureTraceability</b> - Show "Feature traceability" preset <br>
	 * <b>featureCharacters</b> - Show "Feature characters" preset <br>
	 */
	public void setPreset(String preset) {
		this.preset = preset;
	}

	public Boolean getHideWikiBox() {
		return this.hideWikiBox;
	}

	/**
	 * yes|true to hide the wiki box texts.
	 */
	public void setHideWikiBox(Boolean hideWikiBox) {
		this.hideWikiBox = hideWikiBox;
	}

	public Boolean getIgnoreRedundants() {
		return this.ignoreRedundants;
	}

	/**
	 * yes|true to use transitive closure algorithm to find and ignore redundant 
	 * relations in the diagram. Default: no;
	 */
	public void setIgnoreRedundants(Boolean ignoreRedundants) {
		this.ignoreRedundants = ignoreRedundants;
	}

	public Boolean getShowDescription() {
		return this.showDescription;
	}

	/**
	 * yes|true to show the description of the items in the box. 
	 * no|false to hide it. Default: no;
	 */
	public void setShowDescription(Boolean showDescription) {
		// Stores the value as given, null included, which replaces the FALSE default.
		this.showDescription = showDescription;
	}
	public Boolean getShowSCMCommits() {
		return this.showSCMCommits;
	}

	/**
	 * yes|true to show the SCMCommits of the items in the box. 
	 * no|false to hide it. Default: no;
	 */
	public void setShowSCMCommits(Boolean showSCMCommits) {
		// Like setShowDescription, null replaces the FALSE default.
		this.showSCMCommits = showSCMCommits;
	}
	
	
}
