/*
 * Shapes how users, roles and other referenced objects appear in exported Excel text. The options
 * decide whether references carry an interwiki link prefix.
 */
package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.controller.importexport.ExcelExportOptions;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.Date;

/**
 * Tracker items' simple layout decorator for EXCEL export.
 */
public class ExcelExportTrackerLayoutDecorator extends TrackerSimpleLayoutDecorator {
	private ExcelExportOptions excelExportOptions = new ExcelExportOptions();

	/**
	 * @return the excelExportOptions
	 */
	public ExcelExportOptions getExcelExportOptions() {
		return this.excelExportOptions;
	}

	/**
	 * @param excelExportOptions the excelExportOptions to set
	 */
	public void setExcelExportOptions(ExcelExportOptions excelExportOptions) {
		this.excelExportOptions = excelExportOptions;
	}

	@Override
	protected String convertUserToStringForExport(UserDto usr) {
		// Users are written by their name alone.
		return usr.getName();
	}

	@Override
	protected Object exportReferable(final ReferableDto ref) {
		// A missing reference becomes the inherited empty-string value instead of failing.
		if (ref == null) {
			return emptyString();
		}

		if (ref instanceof RoleDto) {
			RoleDto role = (RoleDto) ref;
			// Roles are written as their translated name in square brackets and never get the
			// interwiki prefix.
			return "[" + getRoleNameTranslated(role) + "]";
		}

		String result = ref.getShortDescription();
		if (this.excelExportOptions.isAddInterwikiLinkForReferences()) {
			// With links enabled, a reference is written as its interwiki link, then " - ", then
			// its short description.
			result = ref.getInterwikiLink() + " - " + result;
		}

		return result;
	}

	@Override
	public Object formatDate(Date date) {
		// Delegates unchanged to the superclass.
		return super.formatDate(date);
	}
}
