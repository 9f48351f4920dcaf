package com.oblavel.codebeamer.controller.testmanagement.coverage;

import java.util.List;

/**
 * Coverage settings of the requirement (tracker) coverage browser: the referring trackers to
 * show, an optional test case tracker to restrict the tests to, and whether all references are
 * resolved at once (instead of lazily expanding the tree).
 */
public class TrackerCoverageForm extends CoverageForm {

	/**
	 * Null until bound, so callers must allow for no list at all.
	 */
	private List<Integer> referringTrackerIds;

	private Integer referringTestCaseTrackerId;

	private Boolean resolveAll = Boolean.FALSE;

	public List<Integer> getReferringTrackerIds() {
		return referringTrackerIds;
	}

	public void setReferringTrackerIds(List<Integer> referringTrackerIds) {
		this.referringTrackerIds = referringTrackerIds;
	}

	public Integer getReferringTestCaseTrackerId() {
		return referringTestCaseTrackerId;
	}

	public void setReferringTestCaseTrackerId(Integer referringTestCaseTrackerId) {
		this.referringTestCaseTrackerId = referringTestCaseTrackerId;
	}

	public Boolean getResolveAll() {
		return resolveAll;
	}

	public void setResolveAll(Boolean resolveAll) {
		this.resolveAll = resolveAll;
	}

	/**
	 * A shallow copy: the lists are shared with this form.
	 */
	@Override
	public TrackerCoverageForm clone() throws CloneNotSupportedException {
		// Object.clone copies the fields only. Changing the referring tracker id list of the copy
		// in place also changes this form, so give the copy a new list.
		return (TrackerCoverageForm) super.clone();
	}
}
