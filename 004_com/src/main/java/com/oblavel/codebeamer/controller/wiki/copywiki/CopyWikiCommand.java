package com.oblavel.codebeamer.controller.wiki.copywiki;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Form command bound from the copy request; doc_id names the parent page, sourceReferences the
 * pages to paste under it.
 */
public class CopyWikiCommand {
	/**
	 * The target page id. The copy operation copies all wiki pages referred by the source references into this page as child-pages.<br>
	 */
	private Integer doc_id = null;

	/**
	 * References to the pages to be copied.<br>
	 */
	private String[] sourceReferences = null;

	/**
	 * Even if the request comes from an HTML input to set it to true, move operation is disabled by the code.
	 */
	private boolean move = false;

	/**
	 * @return the doc_id
	 */
	public Integer getDoc_id() {
		return doc_id;
	}

	/**
	 * @param doc_id the doc_id to set
	 */
	public void setDoc_id(final Integer doc_id) {
		this.doc_id = doc_id;
	}

	/**
	 * @return the sourceReferences
	 */
	public String[] getSourceReferences() {
		return sourceReferences;
	}

	/**
	 * @param sourceReferences the sourceReferences to set
	 */
	public void setSourceReferences(final String[] sourceReferences) {
		this.sourceReferences = sourceReferences;
	}

	/**
	 * @return the target wiki page as entity reference.
	 */
	public String getTargetReference() {
		// Builds an entity reference such as "5-123" for doc_id 123; a null doc_id yields
		// "5-null", which the resolver must handle.
		return "5-" + doc_id;
	}

	/**
	 * @return the move
	 */
	public boolean isMove() {
		// Because MOVE_DISABLED is a constant true, this always returns false and the move field
		// is never read.
		if (CopyWikiControllerSupport.MOVE_DISABLED) {
			// move is disabled, whatever the request sends
			return false;
		}
		return move;
	}

	/**
	 * @param move the move to set
	 */
	public void setMove(final boolean move) {
		this.move = move;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
