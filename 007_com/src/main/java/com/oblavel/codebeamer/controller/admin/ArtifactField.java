package com.oblavel.codebeamer.controller.admin;

/**
 * A field (row) of an audit diff: its label, its id and whether it is hidden.
 */
public class ArtifactField {

	private String label;
	private String id;
	/**
	 * A Boolean rather than a boolean, so it may be null as well as true or false; callers that
	 * unbox it must check for null first.
	 */
	private Boolean hidden;

	public ArtifactField(String label, String id, Boolean hidden) {
		this.label = label;
		this.id = id;
		this.hidden = hidden;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}
}
