/*
 * Lets a caller decide, one field value update at a time, whether a tracker item change or failure
 * is recorded in the change log.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;

/**
 * Filter out items changes before logging
 */
public interface TrackerItemLogFilter {

	/**
	 * Returning false skips recording this update; failure is null when the update succeeded.
	 */
	public boolean doLogFieldUpdate(TrackerLayoutDto tracker, TrackerItemDto item, TrackerLayoutLabelDto field, IdentifiableFieldValueDto update, Failure failure);

}
