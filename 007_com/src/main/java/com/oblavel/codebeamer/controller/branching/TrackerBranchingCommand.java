/*
 * Mutable holder for the settings of a new tracker branch: source tracker and baseline, name, key
 * postfix, description, colour, permission inheritance, reference model, and whether to open an
 * editable view afterwards. Two fields start filled: branchKeyPostfix begins as
 * DEFAULT_BRANCH_KEY_POSTFIX, and branchReferenceModel begins as an empty model. All other fields
 * stay null or false until set.
 */
package com.oblavel.codebeamer.controller.branching;

import com.oblavel.codebeamer.controller.support.branch.BranchReferenceModel;
import com.oblavel.codebeamer.controller.support.branch.TrackerBranchPermissionInheritance;

public class TrackerBranchingCommand  {

	/**
	 * The default tracker key postfix string (right-pointing double angle quotation mark, U+00BB)
	 */
	public static final String DEFAULT_BRANCH_KEY_POSTFIX = " \u00bb BR";

	private Integer trackerId;

	private String branchName;

	/**
	 * Starts with the default postfix, so a caller that never sets it still gets a non-null value.
	 */
	private String branchKeyPostfix = DEFAULT_BRANCH_KEY_POSTFIX;

	/**
	 * A null baseline id means no baseline was chosen for the branch.
	 */
	private Integer baselineId;

	private String description;

	private boolean openEditableView;

	private TrackerBranchPermissionInheritance inheritance;

	/**
	 * Created eagerly, so getBranchReferenceModel returns an object even when nothing has been
	 * bound to it. A caller can still replace it with null through the setter.
	 */
	private BranchReferenceModel branchReferenceModel = new BranchReferenceModel();

	private String branchColor;

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public Integer getBaselineId() {
		return baselineId;
	}

	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public TrackerBranchPermissionInheritance getInheritance() {
		return inheritance;
	}

	public void setInheritance(TrackerBranchPermissionInheritance inheritance) {
		this.inheritance = inheritance;
	}

	public boolean isOpenEditableView() {
		return openEditableView;
	}

	public void setOpenEditableView(boolean openEditableView) {
		this.openEditableView = openEditableView;
	}

	public BranchReferenceModel getBranchReferenceModel() {
		return branchReferenceModel;
	}

	public void setBranchReferenceModel(BranchReferenceModel branchReferenceModel) {
		this.branchReferenceModel = branchReferenceModel;
	}

	public String getBranchColor() {
		return branchColor;
	}

	public void setBranchColor(String branchColor) {
		this.branchColor = branchColor;
	}

	public String getBranchKeyPostfix() {
		return branchKeyPostfix;
	}

	public void setBranchKeyPostfix(String branchKeyPostfix) {
		this.branchKeyPostfix = branchKeyPostfix;
	}

}
