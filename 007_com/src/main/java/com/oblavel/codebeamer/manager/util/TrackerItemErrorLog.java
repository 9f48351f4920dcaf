package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;

import java.util.List;
import java.util.Map;

/**
 * Interface to add errors to a {@link TrackerItemDiff}.
 */
public interface TrackerItemErrorLog {
	/**
	 * Save an update failure
	 * @param field target field of failed change
	 * @param op update operation
	 * @param value value of failed change
	 * @param failure failure occurred during update
	 */
	public void failed(TrackerLayoutLabelDto field, FieldUpdateOp op, Object value, Failure failure);

	/**
	 * Save an update failure
	 * @param tracker related tracker
	 * @param fieldId ID of target field of failed change
	 * @param updates field value updates
	 * @param failure failure occurred during update
	 */
	public void failed(TrackerLayoutDto tracker, Integer fieldId, List<IdentifiableFieldValueDto> updates, Failure failure);

	/**
	 * Save an update failure
	 * @param tracker related tracker
	 * @param fieldId ID of target field of failed change
	 * @param updates field value updates
	 * @param failure failure occurred during update
	 * @param filter selects the changes to log
	 */
	public void failed(TrackerLayoutDto tracker, Integer fieldId, List<IdentifiableFieldValueDto> updates, Failure failure, TrackerItemLogFilter filter);

	/**
	 * Save an update failure
	 * @param tracker tracker containing failed field
	 * @param updates field value updates by field ID
	 * @param failure failure occurred during update
	 */
	public void failed(TrackerLayoutDto tracker, Map<Integer, List<IdentifiableFieldValueDto>> updates, Failure failure);

	/**
	 * Save an update failure
	 * @param tracker tracker containing failed field
	 * @param updates field value updates by field ID
	 * @param failure failure occurred during update
	 * @param filter selects the changes to log
	 */
	public void failed(TrackerLayoutDto tracker, Map<Integer, List<IdentifiableFieldValueDto>> updates, Failure failure, TrackerItemLogFilter filter);
}
