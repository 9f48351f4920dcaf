/*
 * Holds the options of a traceability browser export request as a bean extending
 * RoundtripExportCommand, with a plain getter and setter for each field. It adds tracker lists, an
 * initial query, flags for associations, relations, children, descriptions, folder and information
 * items and redundant rows, and a depth, level reference types and revision id. Nothing here
 * checks, parses or combines the values; they are kept as given.
 */
package com.oblavel.codebeamer.controller.support.traceability.export;

import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.SortedMap;

public class TraceabilityBrowserExportCommand extends RoundtripExportCommand {

    /**
     * Stored here and not in the superclass, because the accessors below override the inherited
     * ones.
     */
    private Integer viewId;
    /**
     * Kept as an unparsed string; this class does not check its format.
     */
    private String trackerList;
    private String initialTrackerList;
    private String initialCbQL;
    private boolean showAssociations;
    private boolean showOutgoingAssociations;
    private boolean showRelations;
    private boolean showOutgoingRelations;
    private boolean showChildren;
    private boolean showDescription;
    private boolean excludeFoldersAndInformation;
    private boolean ignoreRedundants;
    /**
     * An Integer, so it stays null until set, and users must handle the unset case.
     */
    private Integer depth;
    private String levelReferenceTypes;
    /**
     * Starts null, so an unset revision can be told apart from any given id.
     */
    private Integer revisionId = null;

    /**
     * Reads this class's own viewId field, not any superclass state.
     */
    @Override
    public Integer getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    public String getTrackerList() {
        return trackerList;
    }

    public void setTrackerList(String trackerList) {
        this.trackerList = trackerList;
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

    public boolean isShowAssociations() {
        return showAssociations;
    }

    public void setShowAssociations(boolean showAssociations) {
        this.showAssociations = showAssociations;
    }

    public boolean isShowOutgoingAssociations() {
        return showOutgoingAssociations;
    }

    public void setShowOutgoingAssociations(boolean showOutgoingAssociations) {
        this.showOutgoingAssociations = showOutgoingAssociations;
    }

    public boolean isShowRelations() {
        return showRelations;
    }

    public void setShowRelations(boolean showRelations) {
        this.showRelations = showRelations;
    }

    public boolean isShowOutgoingRelations() {
        return showOutgoingRelations;
    }

    public void setShowOutgoingRelations(boolean showOutgoingRelations) {
        this.showOutgoingRelations = showOutgoingRelations;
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

    public boolean isExcludeFoldersAndInformation() {
        return excludeFoldersAndInformation;
    }

    public void setExcludeFoldersAndInformation(boolean excludeFoldersAndInformation) {
        this.excludeFoldersAndInformation = excludeFoldersAndInformation;
    }

    public boolean isIgnoreRedundants() {
        return ignoreRedundants;
    }

    public void setIgnoreRedundants(boolean ignoreRedundants) {
        this.ignoreRedundants = ignoreRedundants;
    }

    /**
     * Writes the inherited requirements field; this class declares no matching getter.
     */
    public void setRequirements(SortedMap<ReleaseId, TrackerItemDto> requirements) {
        this.requirements = requirements;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    public String getLevelReferenceTypes() {
        return levelReferenceTypes;
    }

    public void setLevelReferenceTypes(String levelReferenceTypes) {
        this.levelReferenceTypes = levelReferenceTypes;
    }

    public Integer getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(Integer revisionId) {
        this.revisionId = revisionId;
    }
}
