/*
 * Struts form bean that carries one request to link a source object (fromTypeId/fromId) to a
 * target object (toTypeId/toId), together with the association options and the search and filter
 * inputs used to pick the target. Struts calls reset before it copies request parameters into the
 * bean. reset keeps the source identifiers when the request names them, clears the association
 * options and the suspect and dependency flags, and calls setDefault to empty the selection
 * arrays. isEditing tells editing an existing association (assoc_id set) apart from creating a new
 * one.
 */
package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AddAssociationForm extends ActionForm {

	/**
	 * Id of an existing association; a non-empty value puts the form in editing mode, see
	 * isEditing.
	 */
	private String assoc_id;
	private String assocType;
	private boolean assocTargetVersion;

	/**
	 * Like the other boolean flags, cleared to false in reset so that only a value present in the
	 * current request can set it.
	 */
	private boolean bidirectionalAssociation;

	// Source object
	private String fromTypeId;
	private String fromId;

	// Target object
	private String toTypeId;
	private String toId;

	private String comment;
	private String format;
	private String[] toDelete;

	private String[] historyItem;
	private String[] searchItem;
	private String[] urlItems;

	private String baselineId;
	private Integer version;

	private String treeItems;

	private String referrer;

	private String url;

	/**
	 * reset never clears entity and targetEntity, nor toTypeId, toId, filter, filterInput,
	 * referrer and callback, so these keep their last value on the same form instance until a
	 * setter replaces them.
	 */
	private IdentifiableDto entity;
	private IdentifiableDto targetEntity;

	// Keyword filter for selection
	private String filter;

	// Keyword filter to the lookup/browse
	private String filterInput;

	private String ownerPattern;
	private String createdAtFrom;
	private String createdAtTo;
	private String lastModifiedAtFrom;
	private String lastModifiedAtTo;

	private String[] searchOnArtifact;

	/**
	 * Suspect and dependency options of the association; all four start as false in reset.
	 */
	private boolean propagatingSuspects;
	private boolean reverseSuspect;
	private boolean bidirectionalSuspect;
	private boolean propagatingDependencies;

	private String callback;

	private boolean inline;


	@Override
	public void reset(final ActionMapping mapping, final HttpServletRequest request) {
		super.reset(mapping, request);

		// Only overwritten when the parameter is present; if the request lacks from_type_id or
		// from_id, the value already held by this instance is kept.
		if (request.getParameter("from_type_id") != null) {
			fromTypeId = request.getParameter("from_type_id");
		}

		if (request.getParameter("from_id") != null) {
			fromId = request.getParameter("from_id");
		}

		// Struts sets only the properties whose parameters are present, and an unchecked checkbox
		// sends nothing, so clearing here is what lets a flag that was true before end up false.
		assoc_id = null;

		comment = null;
		format = null;
		assocType = null;
		assocTargetVersion = false;

		propagatingSuspects = false;
		reverseSuspect = false;
		bidirectionalSuspect = false;

		propagatingDependencies = false;
		bidirectionalAssociation = false;

		url = null;

		baselineId = null;
		version = null;

		// Resets the selection arrays and treeItems before population.
		setDefault(request);

		// Four empty slots, so getUrlItems returns a non-null array of length four until the
		// request supplies its own.
		urlItems = new String[]{"", "", "", ""};
		// Empty rather than null, so code reading getSearchOnArtifact can iterate without a null
		// check.
		searchOnArtifact = new String[]{};

		ownerPattern = null;
		createdAtFrom = null;
		createdAtTo = null;
		lastModifiedAtFrom = null;
		lastModifiedAtTo = null;
		inline = false;
	}

	public void setDefault(final HttpServletRequest request) {
		// Zero-length arrays instead of null; the matching getters also turn a null stored later
		// through a setter back into an empty array.
		historyItem = new String[0];
		searchItem = new String[0];

		toDelete = new String[]{};

		treeItems = "";
	}

	/**
	 * @return true if we are in editing
	 */
	public boolean isEditing() {
		// StringUtils.isEmpty is true for null and "", so null or "" means a new association and
		// "12" means editing; a blank " " is not empty and also counts as editing.
		return !StringUtils.isEmpty(assoc_id);
	}

	public String getAssoc_id() {
		return assoc_id;
	}

	public void setAssoc_id(final String e) {
		assoc_id = e;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String e) {
		comment = e;
	}

	public String getCreatedAtFrom() {
		return createdAtFrom;
	}

	public void setCreatedAtFrom(final String createdAtFrom) {
		this.createdAtFrom = createdAtFrom;
	}

	public String getCreatedAtTo() {
		return createdAtTo;
	}

	public void setCreatedAtTo(final String createdAtTo) {
		this.createdAtTo = createdAtTo;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(final String filter) {
		this.filter = filter;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(final String e) {
		format = e;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(final String e) {
		fromId = e;
	}

	public String getFromTypeId() {
		return fromTypeId;
	}

	public void setFromTypeId(final String e) {
		fromTypeId = e;
	}

	public String[] getHistoryItem() {
		// setHistoryItem(null) followed by this getter yields a fresh array of length 0, never
		// null.
		return historyItem == null ? new String[0] : historyItem;
	}

	public void setHistoryItem(final String[] e) {
		historyItem = e;
	}

	public String getLastModifiedAtFrom() {
		return lastModifiedAtFrom;
	}

	public void setLastModifiedAtFrom(final String lastModifiedAtFrom) {
		this.lastModifiedAtFrom = lastModifiedAtFrom;
	}

	public String getLastModifiedAtTo() {
		return lastModifiedAtTo;
	}

	public void setLastModifiedAtTo(final String lastModifiedAtTo) {
		this.lastModifiedAtTo = lastModifiedAtTo;
	}

	public String getOwnerPattern() {
		return ownerPattern;
	}

	public void setOwnerPattern(final String ownerPattern) {
		this.ownerPattern = ownerPattern;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(final String e) {
		referrer = e;
	}

	public String[] getSearchItem() {
		// Same null guard as getHistoryItem: a null field is returned as an empty array.
		return searchItem == null ? new String[0] : searchItem;
	}

	public void setSearchItem(final String[] e) {
		searchItem = e;
	}

	public String[] getSearchOnArtifact() {
		return searchOnArtifact;
	}

	public void setSearchOnArtifact(final String[] searchOnArtifact) {
		this.searchOnArtifact = searchOnArtifact;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(final String e) {
		toId = e;
	}

	public String getToTypeId() {
		return toTypeId;
	}

	public void setToTypeId(final String e) {
		toTypeId = e;
	}

	public String[] getUrlItems() {
		return urlItems;
	}

	public void setUrlItems(final String[] e) {
		urlItems = e;
	}

	public String getBaselineId() {
		return baselineId;
	}

	public void setBaselineId(final String baselineId) {
		this.baselineId = baselineId;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(final Integer version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getAssocType() {
		return assocType;
	}

	public void setAssocType(final String assocType) {
		this.assocType = assocType;
	}

	public IdentifiableDto getEntity() {
		return entity;
	}

	public void setEntity(final IdentifiableDto entity) {
		this.entity = entity;
	}

	public IdentifiableDto getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(final IdentifiableDto targetEntity) {
		this.targetEntity = targetEntity;
	}

	public String[] getToDelete() {
		return toDelete;
	}

	public void setToDelete(final String[] toDelete) {
		this.toDelete = toDelete;
	}

	public boolean isAssocTargetVersion() {
		return assocTargetVersion;
	}

	public void setAssocTargetVersion(final boolean assocTargetVersion) {
		this.assocTargetVersion = assocTargetVersion;
	}

	public void setTreeItems(final String e) {
		treeItems = e;
	}

	public String getTreeItems() {
		return treeItems;
	}

	public void setInline(final boolean inline) {
		this.inline = inline;
	}

	public boolean isInline() {
		return inline;
	}

	public boolean isPropagatingSuspects() {
		return propagatingSuspects;
	}

	public void setPropagatingSuspects(final boolean propagatingSuspects) {
		this.propagatingSuspects = propagatingSuspects;
	}

	public String getFilterInput() {
		return filterInput;
	}

	public void setFilterInput(final String filterInput) {
		this.filterInput = filterInput;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(final String callback) {
		this.callback = callback;
	}

	public boolean isBidirectionalAssociation() {
		return bidirectionalAssociation;
	}

	public void setBidirectionalAssociation(final boolean bidirectional) {
		this.bidirectionalAssociation = bidirectional;
	}

	public boolean isReverseSuspect() {
		return reverseSuspect;
	}

	public void setReverseSuspect(boolean reverseSuspect) {
		this.reverseSuspect = reverseSuspect;
	}

	public boolean isBidirectionalSuspect() {
		return bidirectionalSuspect;
	}

	public void setBidirectionalSuspect(boolean bidirectionalSuspect) {
		this.bidirectionalSuspect = bidirectionalSuspect;
	}

	public boolean isPropagatingDependencies() {
		return propagatingDependencies;
	}

	public void setPropagatingDependencies(boolean propagatingDependencies) {
		this.propagatingDependencies = propagatingDependencies;
	}

}
