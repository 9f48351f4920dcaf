/*
 * Abstracts how an export finds an item's nesting level.
 */
package com.oblavel.codebeamer.controller.importexport.issue;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

public interface IExportHierarchyProvider {
	Integer getLevel(TrackerItemDto entity);
}
