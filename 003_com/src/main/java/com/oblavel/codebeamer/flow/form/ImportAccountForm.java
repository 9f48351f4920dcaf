/*
 * Import form for user accounts. Its constructor declares the 17 target fields that CSV columns
 * can be mapped to, and the first four of them are mandatory. It also holds the role and user type
 * choices shown to the user, the defaults chosen for the import and the counts of imported,
 * updated and failed accounts.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.struts.LabelValueBean;

import java.util.List;

public class ImportAccountForm extends ImportForm {
	/**
	 * The counters start at zero and are only changed through their setters.
	 */
	private int importedAccounts = 0;
	private int updatedAccounts = 0;
	private int errorAccounts = 0;
	/**
	 * The option lists for user types and roles are only stored here; they are filled through
	 * setAvailableUserTypes and setAvailableRoles.
	 */
	private List<LabelValueBean> userTypes;
	private List<LabelValueBean> roles;
	private String roleId;
	private String defaultUserType;
	private String defaultStatus;

	public ImportAccountForm() {
		// The post-increment numbers the fields "1" to "17" in the order listed. This form keeps
		// the base autoAssignFields, so column n of the CSV is first mapped to field id n; for
		// example column 4 maps to Email.
		int order = 1;
		getFieldList().add(new ImportField(String.valueOf(order++), "Account", true));
		getFieldList().add(new ImportField(String.valueOf(order++), "Last name", true));
		getFieldList().add(new ImportField(String.valueOf(order++), "First name", true));
		getFieldList().add(new ImportField(String.valueOf(order++), "Email", true));
		getFieldList().add(new ImportField(String.valueOf(order++), "Title", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Phone", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Mobile", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Company", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Address", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "City", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Zip/Postal Code", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "State/Province", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Country", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Skills", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "License", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Type", false));
		getFieldList().add(new ImportField(String.valueOf(order++), "Status", false));

		// Sets the protected base field, which getFormDescription returns.
		this.formDescription = "Use this form to import accounts from a CSV file";
	}

	public void setAvailableRoles(List<LabelValueBean> roles) {
		this.roles = roles;
	}

	public List<LabelValueBean> getAvailableRoles() {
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

}
