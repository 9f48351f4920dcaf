/*
 * Holds the state of the association page across a submit: the source entity ids, the attributes
 * of the association being created or edited, the targets selected from history, search, URL and
 * tree inputs, the search criteria and page flags. Struts calls reset before copying request
 * parameters in; it takes the source ids from from_type_id and from_id, clears most other fields
 * and empties the selections through setDefault. isEditing chooses between edit and create
 * depending on whether assoc_id is set.
 */
package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AddAssociationForm extends ActionForm {
    /**
     * Id of the association being edited; null or empty means a new one is being created.
     */
    private String assoc_id;

    /**
     * Association type id as text, parsed to an Integer when written to an association.
     */
    private String assocType;

    /**
     * When true, targets picked without an explicit version are pinned to the version held in the
     * entity cache.
     */
    private boolean assocTargetVersion;

    private String fromTypeId;

    private String fromId;

    private String toTypeId;

    private String toId;

    private String comment;

    private String format;
    
    private String[] toDelete;

    /**
     * Selected targets, each written as "typeId-entityId" with an optional "/version".
     */
    private String[] historyItem;

    private String[] searchItem;

    /**
     * Free-form URL targets; blank entries are ignored when associations are built.
     */
    private String[] urlItems;

    /**
     * Comma-separated targets in the same "typeId-entityId[/version]" format as the history items.
     */
    private String treeItems;

    /**
     * Page to return to; passed as targetURL on the close redirect.
     */
    private String referrer;

    /**
     * URL of an association being edited; used when it has no target entity.
     */
    private String url;

    // source and target entities of the association
    private IdentifiableDto entity;
    private IdentifiableDto targetEntity;

    // search parameters
    private String filter;

    private String ownerPattern;

    private String createdAtFrom;

    private String createdAtTo;

    private String lastModifiedAtFrom;    

    private String lastModifiedAtTo;

    private String[] searchOnArtifact;
    
    /**
     * Copied to the association's propagatingSuspects flag; when false, saving also clears its
     * suspected flag.
     */
    private boolean propagatingSuspects;
    
    /**
     * Selects the "closeInline" forward instead of "close" after saving or cancelling.
     */
    private boolean inline;

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        // initialize from ids 
        if (request.getParameter("from_type_id") != null) {
            // A source id is replaced only when its parameter is present; otherwise the previous
            // value stays.
            this.fromTypeId = request.getParameter("from_type_id");
        }
        if (request.getParameter("from_id") != null) {
            this.fromId = request.getParameter("from_id");
        }
        // Values describing the association are cleared so nothing from an earlier use of this
        // form object remains.
        this.assoc_id = null;
        this.comment = null;
        this.format = null;        
        this.assocType = null;
        this.url = null;
        setDefault( request );
        searchOnArtifact = new String[0];
        ownerPattern = null;
        createdAtFrom = null;
        createdAtTo = null;
        lastModifiedAtFrom = null;
        lastModifiedAtTo = null;
        // Boolean fields go back to false because a browser sends nothing for an unchecked
        // checkbox; only a submitted value turns them on again.
        inline = false;
        assocTargetVersion = false;
        propagatingSuspects = false;
    }
    
    /**
     * Empties the selection inputs; preparePage calls it too, so every redisplay starts with
     * nothing selected, and urlItems gets five null slots rather than an empty array.
     */
    public void setDefault(HttpServletRequest request) {
        this.historyItem = new String[0];
        this.searchItem = new String[0];
        this.urlItems = new String[5];
        this.toDelete = new String[0];
        this.treeItems = "";
    }
    
    /**
     * True when assoc_id is non-empty; populate then loads the stored association into the form.
     */
    public boolean isEditing() {
    	return !StringUtils.isEmpty( assoc_id ); 
    }
    
    public String getAssoc_id() {
        return assoc_id;
    }

    public void setAssoc_id(String assoc_id) {
        this.assoc_id = assoc_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCreatedAtFrom() {
        return createdAtFrom;
    }

    public void setCreatedAtFrom(String createdAtFrom) {
        this.createdAtFrom = createdAtFrom;
    }

    public String getCreatedAtTo() {
        return createdAtTo;
    }

    public void setCreatedAtTo(String createdAtTo) {
        this.createdAtTo = createdAtTo;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getFromTypeId() {
        return fromTypeId;
    }

    public void setFromTypeId(String fromTypeId) {
        this.fromTypeId = fromTypeId;
    }

    public String[] getHistoryItem() {
        // Null becomes an empty array so parseAssociations can loop over it without a check.
        return historyItem == null ? new String[0] : historyItem;
    }

    public void setHistoryItem(String[] historyItem) {
        this.historyItem = historyItem;
    }

    public String getLastModifiedAtFrom() {
        return lastModifiedAtFrom;
    }

    public void setLastModifiedAtFrom(String lastModifiedAtFrom) {
        this.lastModifiedAtFrom = lastModifiedAtFrom;
    }

    public String getLastModifiedAtTo() {
        return lastModifiedAtTo;
    }

    public void setLastModifiedAtTo(String lastModifiedAtTo) {
        this.lastModifiedAtTo = lastModifiedAtTo;
    }

    public String getOwnerPattern() {
        return ownerPattern;
    }

    public void setOwnerPattern(String ownerPattern) {
        this.ownerPattern = ownerPattern;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String[] getSearchItem() {
        // Same null guard as getHistoryItem, for the same loop in parseAssociations.
        return searchItem == null ? new String[0] : searchItem;
    }

    public void setSearchItem(String[] searchItem) {
        this.searchItem = searchItem;
    }

    public String[] getSearchOnArtifact() {
        return searchOnArtifact;
    }

    public void setSearchOnArtifact(String[] searchOnArtifact) {
        this.searchOnArtifact = searchOnArtifact;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getToTypeId() {
        return toTypeId;
    }

    public void setToTypeId(String toTypeId) {
        this.toTypeId = toTypeId;
    }

    public String[] getUrlItems() {
        return urlItems;
    }

    public void setUrlItems(String[] urlItems) {
        this.urlItems = urlItems;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
	public String getAssocType() {
		return assocType;
	}
	public void setAssocType(String assocType) {
		this.assocType = assocType;
	}
	public IdentifiableDto getEntity() {
		return entity;
	}
	public void setEntity(IdentifiableDto entity) {
		this.entity = entity;
	}
	public IdentifiableDto getTargetEntity() {
		return targetEntity;
	}
	public void setTargetEntity(IdentifiableDto targetEntity) {
		this.targetEntity = targetEntity;
	}
	/**
	 * @return the toDelete
	 */
	public String[] getToDelete() {
		return toDelete;
	}
	/**
	 * @param toDelete the toDelete to set
	 */
	public void setToDelete(String[] toDelete) {
		this.toDelete = toDelete;
	}
	
	/**
	 * @return whether the version of the target is selected
	 */
	public boolean isAssocTargetVersion() {
		// Read by parseAssociations to decide whether unversioned targets get the cached version.
		return assocTargetVersion;
	}
	/**
	 * @param assocTargetVersion the assocTargetVersion flag to set
	 */
	public void setAssocTargetVersion(boolean assocTargetVersion) {
		this.assocTargetVersion = assocTargetVersion;
	}
	
	/**
	 * @param treeItems the treeItems to set
	 */
	public void setTreeItems(String treeItems) {
		// Expected as comma-separated "typeId-entityId[/version]" items, which parseAssociations
		// splits on commas.
		this.treeItems = treeItems;
	}
	/**
	 * @return the treeItems
	 */
	public String getTreeItems() {
		return treeItems;
	}

	/**
	 * @param inline the inline to set
	 */
	public void setInline(boolean inline) {
		// Set by populate from the "inline" parameter and cleared by reset.
		this.inline = inline;
	}
	/**
	 * @return the inline
	 */
	public boolean isInline() {
		return inline;
	}

	/**
	 * @return the propagatingSuspects
	 */
	public boolean isPropagatingSuspects() {
		return propagatingSuspects;
	}
	/**
	 * @param propagatingSuspects the propagatingSuspects to set
	 */
	public void setPropagatingSuspects(boolean propagatingSuspects) {
		this.propagatingSuspects = propagatingSuspects;
	}
}
