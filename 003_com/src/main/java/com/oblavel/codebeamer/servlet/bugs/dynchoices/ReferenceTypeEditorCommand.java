/*
 * Holds editor form state for an association type: its id and object, a list of filter components,
 * the indexes of the selected components, and a URL to return to after saving.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class ReferenceTypeEditorCommand {
	
	private Integer assocTypeId = null;
	private AssociationTypeDto associationType;
	/**
	 * Starts as an empty list, so the getter gives null only after a null is set;
	 * selectedFilterIndex holds zero-based positions in this list.
	 */
	private List filterComponents = new LinkedList();
	/**
	 * Zero based array of indexes of list 'filterComponents' that are selected.
	 */
	private Integer[] selectedFilterIndex = new Integer[0];
	
	/**
	 * Return URL which will be available after saving the backing object.
	 */
	private String referrerURL = null;
	
	public Integer getAssocTypeId() {
		return assocTypeId;
	}
	public void setAssocTypeId(Integer assocTypeId) {
		this.assocTypeId = assocTypeId;
	}
	public AssociationTypeDto getAssociationType() {
		return associationType;
	}
	public void setAssociationType(AssociationTypeDto associationType) {
		this.associationType = associationType;
	}
	public List getFilterComponents() {
		return filterComponents;
	}
	public void setFilterComponents(List filterComponents) {
		this.filterComponents = filterComponents;
	}
	public Integer[] getSelectedFilterIndex() {
		return selectedFilterIndex;
	}
	/**
	 * The array is stored as given, not copied, so later changes by the caller show up here.
	 */
	public void setSelectedFilterIndex(Integer[] selectedIndex) {
		this.selectedFilterIndex = selectedIndex;
	}
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	public String getReferrerURL() {
		return referrerURL;
	}
	public void setReferrerURL(String referrerURL) {
		this.referrerURL = referrerURL;
	}
}
