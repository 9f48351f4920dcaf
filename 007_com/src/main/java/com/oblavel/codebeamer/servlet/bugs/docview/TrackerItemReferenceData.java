/*
 * Holds the incoming and outgoing references and associations of one tracker item for the document
 * view, filled through setters and read back through getters. References are grouped in
 * RelationCategory lists, while associations are flat RelationItem lists. Per-direction reference
 * counts are computed on demand from the categories. The stored associationCount and
 * referenceCount are whatever the caller set and are not kept in step with the lists.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.controller.support.relations.RelationItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Contains all the references and associations for a TrackerItem.
 */
public class TrackerItemReferenceData {
	private List<RelationCategory> incomingReferences;
	private List<RelationCategory> outgoingReferences;
	private List<RelationItem> incomingAssociations;
	private List<RelationItem> outgoingAssociations;
	/**
	 * Set by the caller; nothing here derives it from the association lists, and it stays null
	 * until set.
	 */
	private Integer associationCount;
	private Integer referenceCount;
	/**
	 * Integer keys mapped to sets of Integer ids; this class only stores and returns the map
	 * without reading it.
	 */
	private Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue;
	/**
	 * Both limit flags start false and change only through their setters, so they report false
	 * until a caller marks a direction as over its limit.
	 */
	private boolean isIncomingReferencesExceedLimit = false;
	private boolean isOutgoingReferencesExceedLimit = false;

	public List<RelationCategory> getIncomingReferences() {
		return incomingReferences;
	}
	public void setIncomingReferences(List<RelationCategory> incomingReferences) {
		this.incomingReferences = incomingReferences;
	}
	public List<RelationCategory> getOutgoingReferences() {
		return outgoingReferences;
	}
	public void setOutgoingReferences(List<RelationCategory> outgoingReferences) {
		this.outgoingReferences = outgoingReferences;
	}
	public List<RelationItem> getIncomingAssociations() {
		return incomingAssociations;
	}
	public void setIncomingAssociations(List<RelationItem> incomingAssociations) {
		this.incomingAssociations = incomingAssociations;
	}
	public List<RelationItem> getOutgoingAssociations() {
		return outgoingAssociations;
	}
	public void setOutgoingAssociations(List<RelationItem> outgoingAssociations) {
		this.outgoingAssociations = outgoingAssociations;
	}
	public Integer getAssociationCount() {
		return associationCount;
	}
	public void setAssociationCount(Integer associationCount) {
		this.associationCount = associationCount;
	}
	public Integer getReferenceCount() {
		return referenceCount;
	}
	public void setReferenceCount(Integer referenceCount) {
		this.referenceCount = referenceCount;
	}

	/**
	 * Sums the relation counts of all incoming categories and gives 0 for a null or empty list;
	 * for example, categories with 2 and 3 relations give 5.
	 */
	public Integer getIncomingReferenceCount() {
		int result = 0;
		if (CollectionUtils.isNotEmpty(incomingReferences)) {
			for(RelationCategory relationCategory : incomingReferences) {
				result += relationCategory.getRelations().size();
			}
		}
		return result;
	}

	/**
	 * Same summation as the incoming count, applied to the outgoing categories.
	 */
	public Integer getOutgoingReferenceCount() {
		int result = 0;
		if (CollectionUtils.isNotEmpty(outgoingReferences)) {
			for(RelationCategory relationCategory : outgoingReferences) {
				result += relationCategory.getRelations().size();
			}
		}
		return result;
	}

	public Map<Integer,Set<Integer>> getOutgoingSuspectLinksByIssue() {
		return outgoingSuspectLinksByIssue;
	}

	public void setOutgoingSuspectLinksByIssue(Map<Integer,Set<Integer>> outgoingSuspectLinksByIssue) {
		this.outgoingSuspectLinksByIssue = outgoingSuspectLinksByIssue;
	}

	public boolean isIncomingReferencesExceedLimit() {
		return isIncomingReferencesExceedLimit;
	}
	public void setIncomingReferencesExceedLimit(boolean isIncomingReferencesExceedLimit) {
		this.isIncomingReferencesExceedLimit = isIncomingReferencesExceedLimit;
	}
	public boolean isOutgoingReferencesExceedLimit() {
		return isOutgoingReferencesExceedLimit;
	}
	public void setOutgoingReferencesExceedLimit(boolean isOutgoingReferencesExceedLimit) {
		this.isOutgoingReferencesExceedLimit = isOutgoingReferencesExceedLimit;
	}
}
