package com.oblavel.codebeamer.controller.testmanagement.coverage;

/**
 * Coverage settings of the release coverage browser: the release (also bound as the "task_id"
 * request parameter) and whether all references are resolved at once.
 */
public class ReleaseCoverageForm extends CoverageForm {

	private Integer releaseId;

	/**
	 * Starts as false, so the tree is expanded lazily unless the request sets it.
	 */
	private Boolean resolveAll = Boolean.FALSE;

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	/**
	 * Alias of the release id for binding "task_id". Both names read and write the same field.
	 */
	public Integer getTask_id() {
		return releaseId;
	}

	public void setTask_id(Integer task_id) {
		this.releaseId = task_id;
	}

	public Boolean getResolveAll() {
		return resolveAll;
	}

	public void setResolveAll(Boolean resolveAll) {
		this.resolveAll = resolveAll;
	}
}
