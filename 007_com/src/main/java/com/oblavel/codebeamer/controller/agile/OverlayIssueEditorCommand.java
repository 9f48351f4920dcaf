package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;

import org.apache.commons.lang3.StringUtils;

/**
 * Form for the overlay card editor. It adds swimlane data and a duplicate flag to the regular
 * add/update task command.
 */
public class OverlayIssueEditorCommand extends AddUpdateTaskCommand {

	/** The swim lanes of the cardboard, used to detect grouping field changes. */
	private String swimlanes;

	/** Set to "true" when we have to duplicate an item instead of updating it. */
	private boolean duplicate;

	/**
	 * Blank ids are ignored, so an empty task_id request parameter cannot overwrite an id that has
	 * already been set.
	 */
	@Override
	public void setTask_id(String id) {
		if (StringUtils.isNotBlank(id)) {
			super.setTask_id(id);
		}
	}

	public String getSwimlanes() {
		return swimlanes;
	}

	public void setSwimlanes(String swimlanes) {
		this.swimlanes = swimlanes;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
}
