/*
 * Describes an account import. The constructor registers the account field descriptors in a fixed
 * order. The form also carries the role and user type choices offered, the defaults picked, and
 * the counts of imported, updated and failed accounts, which a caller sets after the run. Only
 * Excel and Excel-style CSV are offered as formats.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.flow.ImportAccountAction;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ImportAccountForm extends ImportForm {

	/**
	 * The result counters start at zero and change only through their setters; nothing in this
	 * class increments them.
	 */
	private int importedAccounts = 0;
	private int updatedAccounts = 0;
	private int errorAccounts = 0;

	private List<LabelValueBean> userTypes;
	private Collection<RoleDto> roles;

	private String roleId;
	private String defaultUserType;
	private String defaultStatus;


	public ImportAccountForm() {

		super();

		// The order of these adds matters. When a column label matches no field by name, the base
		// class falls back to the field whose index equals the column, if that field is mandatory.
		// Moving an entry therefore changes which column it can claim by position.
		this.getFieldList().add(ImportAccountAction.NAME);
		this.getFieldList().add(ImportAccountAction.LASTNAME);
		this.getFieldList().add(ImportAccountAction.FIRSTNAME);
		this.getFieldList().add(ImportAccountAction.EMAIL);
		this.getFieldList().add(ImportAccountAction.TITLE);
		this.getFieldList().add(ImportAccountAction.PHONE);
		this.getFieldList().add(ImportAccountAction.MOBILE);
		this.getFieldList().add(ImportAccountAction.COMPANY);
		this.getFieldList().add(ImportAccountAction.ADDRESS);
		this.getFieldList().add(ImportAccountAction.CITY);
		this.getFieldList().add(ImportAccountAction.ZIP);
		this.getFieldList().add(ImportAccountAction.STATE);
		this.getFieldList().add(ImportAccountAction.COUNTRY);
		this.getFieldList().add(ImportAccountAction.SKILLS);
		this.getFieldList().add(ImportAccountAction.TYPE);
		this.getFieldList().add(ImportAccountAction.KIND);
		this.getFieldList().add(ImportAccountAction.STATUS);

		this.formDescription = "Use this form to import accounts from a CSV file";
	}

	public void setAvailableRoles(Collection<RoleDto> roles) {
		this.roles = roles;
	}

	public Collection<RoleDto> getAvailableRoles() {
		return roles;
	}

	public void setAvailableUserTypes(List<LabelValueBean> userTypes) {
		this.userTypes = userTypes;
	}

	public List<LabelValueBean> getAvailableUserTypes() {
		return userTypes;
	}

	public int getImportedAccounts() {
		return importedAccounts;
	}

	public void setImportedAccounts(int importedAccounts) {
		this.importedAccounts = importedAccounts;
	}

	public int getUpdatedAccounts() {
		return updatedAccounts;
	}

	public void setUpdatedAccounts(int updatedAccounts) {
		this.updatedAccounts = updatedAccounts;
	}

	public int getErrorAccounts() {
		return errorAccounts;
	}

	public void setErrorAccounts(int errorAccounts) {
		this.errorAccounts = errorAccounts;
	}

	public String getDefaultStatus() {
		return defaultStatus;
	}

	public void setDefaultStatus(String defaultStatus) {
		this.defaultStatus = defaultStatus;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getDefaultUserType() {
		return defaultUserType;
	}

	public void setDefaultUserType(String defaultUserType) {
		this.defaultUserType = defaultUserType;
	}

	@Override
	public List<String> getFileFormats() {

		// A new list is built on each call, so callers may change it. It holds the enum constant
		// names "excel" and "excelCSV" and leaves out unixCSV and word.
		List<String> format = new ArrayList<String>();
		format.add(FileFormat.excel.name());
		format.add(FileFormat.excelCSV.name());

		return format;
	}

}
