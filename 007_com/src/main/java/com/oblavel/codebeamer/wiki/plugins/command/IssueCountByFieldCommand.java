package com.oblavel.codebeamer.wiki.plugins.command;

import java.util.List;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractDisplayOptionCommand;
import com.oblavel.codebeamer.wiki.plugins.command.enums.TrackerItemField;

/**
 * Parameters of the issue count by field chart: the trackers (by id, else those of the projects of the
 * given types, else by tag), the field whose values the items are counted by, whether closed items
 * count too, whether the counts are split by status and how they are shown (display: chart, table or both,
 * as the issue count by field widget passes it).
 */
public class IssueCountByFieldCommand extends AbstractDisplayOptionCommand {

	private List<Integer> projectId;
	private List<Integer> trackerId;
	private List<String> tag;
	private List<String> types;
	/**
	 * A primitive, so it is false unless passed.
	 */
	private boolean showHiddenTrackers;
	/**
	 * Items are counted by category unless another field is set.
	 */
	private TrackerItemField field = TrackerItemField.CATEGORY;
	/**
	 * true by default, so closed items count unless this is turned off; as a primitive it can
	 * never be null.
	 */
	private boolean includeClosed = true;
	private boolean groupByStatus;
	/**
	 * No default here, unlike AbstractTestManagementCommand, which starts at "chart"; it stays
	 * null while not passed.
	 */
	private String display;

	public List<Integer> getProjectId() {
		return projectId;
	}

	public void setProjectId(List<Integer> projectId) {
		this.projectId = projectId;
	}

	public List<Integer> getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(List<Integer> trackerId) {
		this.trackerId = trackerId;
	}

	public List<String> getTag() {
		return tag;
	}

	public void setTag(List<String> tag) {
		this.tag = tag;
	}

	public List<String> getTypes() {
		return types;
	}

	public void setTypes(List<String> types) {
		this.types = types;
	}

	public boolean isShowHiddenTrackers() {
		return showHiddenTrackers;
	}

	public void setShowHiddenTrackers(boolean showHiddenTrackers) {
		this.showHiddenTrackers = showHiddenTrackers;
	}

	public TrackerItemField getField() {
		return field;
	}

	public void setField(TrackerItemField field) {
		this.field = field;
	}

	public boolean isIncludeClosed() {
		return includeClosed;
	}

	public void setIncludeClosed(boolean includeClosed) {
		this.includeClosed = includeClosed;
	}

	public boolean isGroupByStatus() {
		return groupByStatus;
	}

	public void setGroupByStatus(boolean groupByStatus) {
		this.groupByStatus = groupByStatus;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}
}
