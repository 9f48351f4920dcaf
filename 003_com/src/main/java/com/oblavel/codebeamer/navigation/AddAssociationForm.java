package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AddAssociationForm extends ActionForm {

	// Id of the association being edited.
	private String assoc_id;

	// Properties of the association to create.
	private String assocType;
	private String fromTypeId;
	private String fromId;
	private String toTypeId;
	private String toId;
	private String comment;
	private String format;
	private String[] toDelete;

	private String[] historyItem;
	private String[] searchItem;
	private String[] urlItems;

	private String referrer;
	private String url;
	
	private IdentifiableDto entity;
	private IdentifiableDto targetEntity;

	private String filter;
	private String ownerPattern;
	private String createdAtFrom;
	private String createdAtTo;
	private String lastModifiedAtFrom;
	private String lastModifiedAtTo;
	
	private String[] searchOnArtifact;

	/**
	 * Called by Struts to reset forms.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The from ids are kept unless the request carries new ones, so they survive requests that
		// omit them.
		super.reset(mapping, request);

		if (request.getParameter("from_type_id") != null) {
			this.fromTypeId = request.getParameter("from_type_id");
		}
		if (request.getParameter("from_id") != null) {
			this.fromId= request.getParameter("from_id");
		}

		this.assoc_id = null;
		this.comment = null;
		this.format = null;
		this.assocType = null;
		this.url = null;
		
		// Empty arrays keep the item loops in parseAssociations from meeting null when nothing is
		// ticked.
		this.historyItem = new String[0];
		this.searchItem = new String[0];
		// Five slots give the page five URL inputs; unused slots stay null and are skipped when
		// parsing.
		this.urlItems = new String[5];
		this.toDelete = new String[0];
		
		// filter
		this.searchOnArtifact = new String[0];
		this.ownerPattern = null;
		this.createdAtFrom = null;
		this.createdAtTo = null;
		this.lastModifiedAtFrom = null;
		this.lastModifiedAtTo = null;
	}

	/**
	 * Unlike reset, this keeps the association fields and from ids and only clears the selections.
	 */
	public void setDefault(HttpServletRequest request) {
		this.historyItem = new String[0];
		this.searchItem = new String[0];
		this.urlItems = new String[5];
		this.toDelete = new String[0];
	}

	/**
	 * Validates the form.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = super.validate(mapping, request);
		return errors;
	}

	public boolean isEditing() {
		// Both null and "" mean a new association is being created.
		return !StringUtils.isEmpty(this.assoc_id);
	}


	/**
	 * Returns the assoc_id.
	 * 
	 * @return the assoc_id.
	 */
	public String getAssoc_id() {
		return this.assoc_id;
	}

	/**
	 * Sets the assoc_id.
	 * 
	 * @param assoc_id The assoc_id to set.
	 */
	public void setAssoc_id(String assoc_id) {
		this.assoc_id = assoc_id;
	}

	/**
	 * Returns the comment.
	 * 
	 * @return the comment.
	 */
	public String getComment() {
		return this.comment;
	}

	/**
	 * Sets the comment.
	 * 
	 * @param comment The comment to set.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Returns the createdAtFrom.
	 * 
	 * @return the createdAtFrom.
	 */
	public String getCreatedAtFrom() {
		return this.createdAtFrom;
	}

	/**
	 * Sets the createdAtFrom.
	 * 
	 * @param createdAtFrom The createdAtFrom to set.
	 */
	public void setCreatedAtFrom(String createdAtFrom) {
		this.createdAtFrom = createdAtFrom;
	}

	/**
	 * Returns the createdAtTo.
	 * 
	 * @return the createdAtTo.
	 */
	public String getCreatedAtTo() {
		return this.createdAtTo;
	}

	/**
	 * Sets the createdAtTo.
	 * 
	 * @param createdAtTo The createdAtTo to set.
	 */
	public void setCreatedAtTo(String createdAtTo) {
		this.createdAtTo = createdAtTo;
	}

	/**
	 * Returns the filter.
	 * 
	 * @return the filter.
	 */
	public String getFilter() {
		return this.filter;
	}

	/**
	 * Sets the filter.
	 * 
	 * @param filter The filter to set.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Returns the format.
	 * 
	 * @return the format.
	 */
	public String getFormat() {
		return this.format;
	}

	/**
	 * Sets the format.
	 * 
	 * @param format The format to set.
	 */
	public void setFormat(String format) {
		this.format = format;
	}


	/**
	 * Returns the fromId.
	 * 
	 * @return the fromId.
	 */
	public String getFromId() {
		return this.fromId;
	}

	/**
	 * Sets the fromId.
	 * 
	 * @param fromId The fromId to set.
	 */
	public void setFromId(String fromId) {
		this.fromId = fromId;
	}


	/**
	 * Returns the fromTypeId.
	 * 
	 * @return the fromTypeId.
	 */
	public String getFromTypeId() {
		return this.fromTypeId;
	}

	/**
	 * Sets the fromTypeId.
	 * 
	 * @param fromTypeId The fromTypeId to set.
	 */
	public void setFromTypeId(String fromTypeId) {
		this.fromTypeId = fromTypeId;
	}

	/**
	 * Returns the historyItem.
	 * 
	 * @return the historyItem.
	 */
	public String[] getHistoryItem() {
		// Never returns null, so callers can loop over it directly.
		return this.historyItem == null ? new String[0] : this.historyItem;
	}

	/**
	 * Sets the historyItem.
	 * 
	 * @param historyItem The historyItem to set.
	 */
	public void setHistoryItem(String[] historyItem) {
		this.historyItem = historyItem;
	}


	/**
	 * Returns the lastModifiedAtFrom.
	 * 
	 * @return the lastModifiedAtFrom.
	 */
	public String getLastModifiedAtFrom() {
		return this.lastModifiedAtFrom;
	}

	/**
	 * Sets the lastModifiedAtFrom.
	 * 
	 * @param lastModifiedAtFrom The lastModifiedAtFrom to set.
	 */
	public void setLastModifiedAtFrom(String lastModifiedAtFrom) {
		this.lastModifiedAtFrom = lastModifiedAtFrom;
	}

	/**
	 * Returns the lastModifiedAtTo.
	 * 
	 * @return the lastModifiedAtTo.
	 */
	public String getLastModifiedAtTo() {
		return this.lastModifiedAtTo;
	}

	/**
	 * Sets the lastModifiedAtTo.
	 * 
	 * @param lastModifiedAtTo The lastModifiedAtTo to set.
	 */
	public void setLastModifiedAtTo(String lastModifiedAtTo) {
		this.lastModifiedAtTo = lastModifiedAtTo;
	}

	/**
	 * Returns the ownerPattern.
	 * 
	 * @return the ownerPattern.
	 */
	public String getOwnerPattern() {
		return this.ownerPattern;
	}

	/**
	 * Sets the ownerPattern.
	 * 
	 * @param ownerPattern The ownerPattern to set.
	 */
	public void setOwnerPattern(String ownerPattern) {
		this.ownerPattern = ownerPattern;
	}

	/**
	 * Returns the referrer.
	 * 
	 * @return the referrer.
	 */
	public String getReferrer() {
		return this.referrer;
	}

	/**
	 * Sets the referrer.
	 * 
	 * @param referrer The referrer to set.
	 */
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	/**
	 * Returns the searchItem.
	 * 
	 * @return the searchItem.
	 */
	public String[] getSearchItem() {
		// Never returns null, so callers can loop over it directly.
		return this.searchItem == null ? new String[0] : this.searchItem;
	}

	/**
	 * Sets the searchItem.
	 * 
	 * @param searchItem The searchItem to set.
	 */
	public void setSearchItem(String[] searchItem) {
		this.searchItem = searchItem;
	}

	/**
	 * Returns the searchOnArtifact.
	 * 
	 * @return the searchOnArtifact.
	 */
	public String[] getSearchOnArtifact() {
		return this.searchOnArtifact;
	}

	/**
	 * Sets the searchOnArtifact.
	 * 
	 * @param searchOnArtifact The searchOnArtifact to set.
	 */
	public void setSearchOnArtifact(String[] searchOnArtifact) {
		this.searchOnArtifact = searchOnArtifact;
	}

	/**
	 * Returns the toId.
	 * 
	 * @return the toId.
	 */
	public String getToId() {
		return this.toId;
	}

	/**
	 * Sets the toId.
	 * 
	 * @param toId The toId to set.
	 */
	public void setToId(String toId) {
		this.toId = toId;
	}

	/**
	 * Returns the toTypeId.
	 * 
	 * @return the toTypeId.
	 */
	public String getToTypeId() {
		return this.toTypeId;
	}

	/**
	 * Sets the toTypeId.
	 * 
	 * @param toTypeId The toTypeId to set.
	 */
	public void setToTypeId(String toTypeId) {
		this.toTypeId = toTypeId;
	}

	/**
	 * Unlike the history and search items, this may return null if a caller has set null.
	 */
	public String[] getUrlItems() {
		return urlItems;
	}

	public void setUrlItems(String[] urlItems) {
		this.urlItems = urlItems;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the assocType.
	 * 
	 * @return the assocType.
	 */
	public String getAssocType() {
		return this.assocType;
	}

	/**
	 * Sets the assocType.
	 * 
	 * @param assocType The assocType to set.
	 */
	public void setAssocType(String assocType) {
		this.assocType = assocType;
	}

	/**
	 * Returns the entity.
	 * 
	 * @return the entity.
	 */
	public IdentifiableDto getEntity() {
		return this.entity;
	}

	/**
	 * Sets the entity.
	 * 
	 * @param entity The entity to set.
	 */
	public void setEntity(IdentifiableDto entity) {
		this.entity = entity;
	}
	
	/**
	 * Returns the targetEntity.
	 * 
	 * @return the targetEntity.
	 */
	public IdentifiableDto getTargetEntity() {
		return this.targetEntity;
	}

	/**
	 * Sets the targetEntity.
	 * 
	 * @param targetEntity The targetEntity to set.
	 */
	public void setTargetEntity(IdentifiableDto targetEntity) {
		this.targetEntity = targetEntity;
	}

	/**
	 * Returns the toDelete.
	 * 
	 * @return the toDelete.
	 */
	public String[] getToDelete() {
		return this.toDelete;
	}

	/**
	 * Sets the toDelete.
	 * 
	 * @param toDelete The toDelete to set.
	 */
	public void setToDelete(String[] toDelete) {
		this.toDelete = toDelete;
	}
}
