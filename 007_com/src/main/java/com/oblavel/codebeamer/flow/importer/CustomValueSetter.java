package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

/**
 * Derived classes can assign the value of the issue custom field.
 */
public interface CustomValueSetter {
	/**
	 * Should copy the excel cell value to the custom field
	 * @return true if the data was copied
	 */
	boolean storeValue(TrackerItemDto issue, TrackerLayoutLabelDto field);
}
