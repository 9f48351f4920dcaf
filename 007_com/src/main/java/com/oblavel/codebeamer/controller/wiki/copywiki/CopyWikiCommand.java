/*
 * Holds the request data for copying or moving wiki content onto a target page: the target page
 * id, the source references and a move flag, and builds the target reference string from that id.
 */
package com.oblavel.codebeamer.controller.wiki.copywiki;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class CopyWikiCommand {
	private Integer doc_id = null;
	private String [] sourceReferences = null;
	private boolean move = false;

	/** Constructor */
	public CopyWikiCommand() {
		super();
	}

	/** @return Returns the targetPage-id */
	public Integer getDoc_id() {
		return doc_id;
	}

	/**
	 * @param doc_id
	 *            The targetPage-id to set.
	 */
	public void setDoc_id(Integer doc_id) {
		this.doc_id = doc_id;
	}

	/** @return Returns the sourceReferences */
	public String[] getSourceReferences() {
		return sourceReferences;
	}

	/**
	 * @param sourceReferences
	 *            The sourceReferences to set.
	 */
	public void setSourceReferences(String [] sourceReferences) {
		this.sourceReferences = sourceReferences;
	}

    public String getTargetReference() {
        // Joins the artifact type prefix and the id with a dash, so id 42 gives the prefix
        // followed by "-42"; a null id gives "-null".
        return EntityCache.ARTIFACT_TYPE + "-" + doc_id;
    }

    public boolean isMove() {
    	// When the support class's MOVE_DISABLED flag is set, the stored flag is ignored and false
    	// is returned.
    	if (CopyWikiControllerSupport.MOVE_DISABLED) {return false;}
        return move;
    }

    public void setMove(boolean move) {
        this.move = move;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
