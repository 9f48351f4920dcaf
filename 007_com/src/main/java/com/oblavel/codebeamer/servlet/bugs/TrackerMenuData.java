package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.util.Baseline;

/**
 * Immutable holder of what a tracker menu is built from.
 */
public class TrackerMenuData {

	private final TrackerDto tracker;
	private final Baseline baseline;
	private final TrackerViewDto view;
	private final Integer branchId;
	
	public TrackerMenuData(TrackerDto tracker, Baseline baseline, TrackerViewDto view) {
		this.tracker = tracker;
		this.baseline = baseline;
		this.view = view;
		// This constructor always means no branch is selected.
		this.branchId = null;
	}
	
	/**
	 * @param tracker
	 * @param baseline
	 * @param view
	 * @param  branchId id of the branch in which tracker items are listed, null when no branch is currently selected in the menu
	 */
	public TrackerMenuData(TrackerDto tracker, Baseline baseline, TrackerViewDto view, Integer branchId) {
		this.tracker = tracker;
		this.baseline = baseline;
		this.view = view;
		// A null branchId means no branch is currently selected in the menu.
		this.branchId = branchId;
	}

	public TrackerDto getTracker() {
		return tracker;
	}

	public Baseline getBaseline() {
		return baseline;
	}

	public TrackerViewDto getView() {
		return view;
	}

	public Integer getBranchId() {
		return branchId;
	}
	
}
