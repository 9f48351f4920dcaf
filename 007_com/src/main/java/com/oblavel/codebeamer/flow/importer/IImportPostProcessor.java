package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Postprocesses the issues beeing imported.
 */
public interface IImportPostProcessor {
	/** Called when the issue import has started */
	public void beforeImport(HttpServletRequest request, UserDto currentUser, ImportIssueForm importForm);

	/** Called when an issue has been imported */
	public void onImport(TrackerItemDto item, int sourceTableRowNum);

	/**
	 * Called when all issues have been imported
	 * @param createdItems The items have been created at this point
	 * @param successful whether the import succeeded
	 */
	public void afterImportComplete(List<TrackerItemDto> createdItems, boolean successful);
}
