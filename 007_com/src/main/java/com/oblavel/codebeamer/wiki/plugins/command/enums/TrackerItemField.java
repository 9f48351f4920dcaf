package com.oblavel.codebeamer.wiki.plugins.command.enums;

/**
 * The tracker item fields that item counts can be grouped by, with the id of the field in the
 * tracker layout.
 */
public enum TrackerItemField {

	/**
	 * Each number is the id of the field in the tracker layout; changing one makes counts group by
	 * a different field.
	 */
	PRIORITY(2), ASSIGNEDTO(5), SUBMITTER(6), STATUS(7), CATEGORY(13), SEVERITY(14), RESOLUTION(15), PLATFORM(16), TARGET(30), DETECTED(31);

	private final Integer id;

	private TrackerItemField(int id) {
		this.id = Integer.valueOf(id);
	}

	/**
	 * @return the id of the field in the tracker layout
	 */
	public Integer getId() {
		return id;
	}
}
