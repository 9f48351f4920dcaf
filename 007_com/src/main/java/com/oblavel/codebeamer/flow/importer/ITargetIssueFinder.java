package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Looks up the existing issue that an import row refers to; a null result means no match.
 */
public interface ITargetIssueFinder {
	/** Try to match the issue we have just got 
	 * @throws AmbiguousIDException if there is an exact match found by ID, but more than one
	 */
	public TrackerItemDto findTargetIssue(ImportIssueForm form, List<?> dataRow, UserDto user) throws AmbiguousIDException, ImportInvalidColumnValueException;
}
