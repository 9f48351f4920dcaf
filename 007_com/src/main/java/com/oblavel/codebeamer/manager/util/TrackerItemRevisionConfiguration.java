package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;

/**
 * Attaches a specific instance of {@link TrackerItemDto} to a specific
 * revision, so that the revision answers with the id of the attached item.
 */
public class TrackerItemRevisionConfiguration extends TrackerItemRevisionDto {

	/**
	 * @param item associated item
	 * @param revision fixed revision associated with the DTO
	 */
	public TrackerItemRevisionConfiguration(TrackerItemDto item, Integer revision) {
		// No third value is passed to the inherited constructor.
		super(item, revision, null);
	}

	/**
	 * Returns the id of the attached item, or the inherited id if there is
	 * no attached item.
	 */
	@Override
	public Integer getId() {
		TrackerItemDto item = getDto();
		// The item's current id wins, so an id assigned to the item after construction is reported
		// here.
		return item != null ? item.getId() : super.getId();
	}

}
