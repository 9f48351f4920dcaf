/*
 * Imports user accounts from tabular rows held in an ImportAccountForm, as Spring Web Flow action
 * steps. importData reads a column mapping from the form and walks the rows from a chosen start
 * row. For each row it builds a new user or, when overwrite is on, a copy of the existing one.
 * Existing users are updated at once, while new users are collected and license-checked together
 * before any is created. createPreviewParameterList fills the form with the user types and roles
 * that importData later parses back, using the injected license code and, for roles, the access
 * control lookup.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.flow.form.ImportAccountForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ImportAccountAction extends AbstractImportAction {

	/** A log4j message logger. */
    private static final Logger logger = Logger.getLogger(ImportAccountAction.class);

	/**
	 * Injected through setUserManager; used to update existing users and create new ones.
	 */
	private UserManager	userManager;
	/**
	 * Injected through setLicenseCode; importData casts it to LicenseCodeImpl, so another
	 * implementation fails with ClassCastException there.
	 */
	private LicenseCode licenseCode;

	/**
	 * Parameters are tagged by the order they appear in the records.
	 */
	@SuppressWarnings("unchecked")
	public Event importData(RequestContext context) throws Exception {
		super.importData(context);

		ImportAccountForm importAccountForm = (ImportAccountForm)getFormObject(context);
        Map<String, String> importFieldMap = importAccountForm.getImportFieldMap();
        UserDto executor = (UserDto)context.getExternalContext().getCurrentUser();
		HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getNativeRequest();

		// check import parameters
        Boolean overwriteValue = importAccountForm.getOverwrite();
	    boolean overwrite = overwriteValue != null && overwriteValue.booleanValue();
	    logger.info("overwrite existing account: " + overwrite);

		// The field map is keyed "1".."17", and each value is a 1-based column number. The order
		// of these reads fixes which key means which field. For example, key "4" mapped to "3"
		// takes email from the third column. A missing key makes parseInt throw
		// NumberFormatException. An offset of 0 or less leaves an optional field unmapped.
		int order = 1;
		int accountNameOffset 	= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int lastNameOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int firstNameOffset 	= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int emailOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int titleOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));

		int phoneOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int mobileOffset		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int companyOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));

		int addressOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int cityOffset 			= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));

		int zipOffset 			= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int stateOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int countryOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int skillsOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));

		int licTypeOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));
		int userKindOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));

		int statusOffset 		= Integer.parseInt(importFieldMap.get(String.valueOf(order++)));

        // The form row is 1-based, so it is decremented to a 0-based list index and clamped at 0;
        // a value of 2 skips one leading row.
        int startImportAtRow 	= importAccountForm.getStartImportAtRow();
        if (--startImportAtRow < 0)
        	startImportAtRow = 0;

		String defaultStatus	= importAccountForm.getDefaultStatus();
        int role_id 			= Integer.parseInt(importAccountForm.getRoleId());

	    // The default user type is expected as "type:kind". The text after the colon is parsed as
	    // a UserLicenseType, and the text before it becomes the type. Without a colon, the kind
	    // part is empty, valueOf throws, and defaultKind stays null while the whole string is used
	    // as the type.
	    String defaultUserType 	= StringUtils.trimToNull(importAccountForm.getDefaultUserType());
	    UserLicenseType defaultKind = null;
	    if (defaultUserType != null) {
			try {
				defaultKind = UserLicenseType.valueOf(StringUtils.substringAfter(defaultUserType, ":"));
			}
			catch (IllegalArgumentException e) {
				// ignore
			}
			defaultUserType = StringUtils.substringBefore(defaultUserType, ":");
		}

		List<List<String>> data = importAccountForm.getDataList();
		// With no rows at or after the start row, zero imports are reported and the error event
		// ends the step.
		if (data.size() <= startImportAtRow) {
			importAccountForm.setImportedAccounts(0);
			logger.warn("Nothing to import");
			return error();
		}

		data = data.subList(startImportAtRow, data.size());

		ActionData actionData = new ActionData(request);

		int importedAccounts = 0;
		int updatedAccounts = 0;
		int importErrors = 0;
		List<UserDto> accounts = new ArrayList<UserDto>(data.size());
		int recordCounter = 0;
		for (List<String> record : data) {
			int record_size = record.size();
			recordCounter++;
			// Offsets are 1-based, so a record whose size equals an offset still holds that
			// column. Only these four fields are checked; optional columns that are out of range
			// read as "" through getField.
			if (record_size < accountNameOffset ||
				record_size < lastNameOffset ||
				record_size < firstNameOffset ||
				record_size < emailOffset) {
				logger.warn("Skipping record: " + recordCounter + ", not enough fields");
				continue;
			}

			String account = getField(record, accountNameOffset);
			if (StringUtils.isBlank(account)) {
				logger.debug("Skipping blank account: <" + account + "> record: " + recordCounter);
				continue;
			}

			UserDto user;
			boolean updateAccount = false;
			// Unknown names get a fresh user with the form's default status, type and kind. Known
			// names are skipped unless overwrite is set.
			if ((user = Acl.findUser(account)) == null) {
				user = new UserDto();
				user.setName(account);
				user.setStatus(defaultStatus);
				user.setType(defaultUserType);
				user.setKind(defaultKind);
			}
			else if (!overwrite) {
				logger.debug("Skipping existing account: <" + account + "> record: " + recordCounter);
				continue;
			}
			else {
				// Edits go to a clone rather than the instance returned by the lookup.
				user = (UserDto)user.clone();
				updateAccount = true;
			}

			String lastName 	= getField(record, lastNameOffset);
			String firstName 	= getField(record, firstNameOffset);
			String email 		= getField(record, emailOffset);

			user.setFirstName(firstName);
			user.setLastName(lastName);
			user.setEmail(email);

			String valueStr;
			// Only these three status values replace the default or existing status; any other
			// cell value is ignored.
			if (statusOffset > 0) {
				String status = getField(record, statusOffset);
				if (status.equals("activated") ||
					status.equals("inactivation") ||
					status.equals("disabled")) {
					user.setStatus(status);
				}
			}
			if (companyOffset > 0) {
				valueStr = getField(record, companyOffset);
				user.setCompany(valueStr);
			}
			if (phoneOffset > 0) {
				valueStr = getField(record, phoneOffset);
				user.setPhone(valueStr);
			}
			if (mobileOffset > 0) {
				valueStr = getField(record, mobileOffset);
				user.setMobile(valueStr);
			}
			if (titleOffset > 0) {
				valueStr = getField(record, titleOffset);
				user.setTitle(valueStr);
			}
			if (addressOffset > 0) {
				valueStr = getField(record, addressOffset);
				user.setAddress(valueStr);
			}
			if (cityOffset > 0) {
				valueStr = getField(record, cityOffset);
				user.setCity(valueStr);
			}
			if (zipOffset > 0) {
				valueStr = getField(record, zipOffset);
				user.setZip(valueStr);
			}
			if (countryOffset > 0) {
				valueStr = getField(record, countryOffset);
				user.setCountry(valueStr);
			}
			if (stateOffset > 0) {
				valueStr = getField(record, stateOffset);
				user.setState(valueStr);
			}
			if (skillsOffset > 0) {
				valueStr = getField(record, skillsOffset);
				user.setSkills(valueStr);
			}
			// A blank type cell keeps the default type or the existing one.
			if (licTypeOffset > 0) {
				valueStr = getField(record, licTypeOffset);
				if (StringUtils.isNotBlank(valueStr))
					user.setType(valueStr);
			}
			// The cell is upper-cased and first tried as a full UserLicenseType name. If that
			// fails, it is tried as a UserType paired with the FLOATING kind. If both fail, the
			// current kind is kept.
			if (userKindOffset > 0) {
				valueStr = StringUtils.trimToNull(getField(record, userKindOffset));
				if (valueStr != null) {
					valueStr = valueStr.toUpperCase();
					try {
						// first try: type + kind
						user.setKind(UserLicenseType.valueOf(valueStr));
					}
					catch (IllegalArgumentException e) {
						try {
							// second try: type only => get floating
							user.setKind(UserLicenseType.get(UserType.valueOf(valueStr), LicenseKind.FLOATING));
						}
						catch (IllegalArgumentException ex) {
							// invalid value, keep the current kind
						}
					}
				}
			}

			// Updates are written row by row before the license check below, so a later license
			// failure does not undo them. A vetoed update counts as an error.
			if (updateAccount) {
				try {
		    		userManager.update(executor, user, null, actionData);
		    		updatedAccounts++;
				}
				catch (ChangeVetoedException ex) {
					logger.warn("Failed to update " + user, ex);
					importErrors += 1;
				}
			}
			else
				accounts.add(user);
		}

		if (!accounts.isEmpty()) {
			// New accounts are grouped per product license, and each license type in use is
			// checked for room for that many more users. The first shortfall throws
			// IllegalStateException, so no new account is created at all.
			Map<String, LicenseUsers> licenseUsers = ((LicenseCodeImpl)licenseCode).getUsersPerProductLicense(accounts);
			for (LicenseUsers newUsers : licenseUsers.values()) {
				for (UserLicenseType type : newUsers.getCounterTypes()) {
					int count = newUsers.getUsedLicenses(type);
					if (count > 0 && !licenseCode.isNewUsersAvailable(count, newUsers.getType(), type)) {
						int used = licenseCode.getLicensedUsers(newUsers.getType()).getUsedLicenses(type);
						int avail = newUsers.getUserLicense(type).getLicenses();
						String msg = "No additional " + count + " '" + newUsers.getType() + " " + type + "' available [" + used + " of " + avail + " in use]";
						throw new IllegalStateException(msg);
					}
				}
			}

			// A positive role id becomes the single default group for every created user;
			// otherwise null is passed.
			List<Integer> defaultGroupIds = role_id > 0 ? PersistenceUtils.createSingleItemList(new Integer(role_id)) : null;
			for (UserDto user : accounts) {
				try {
		    		userManager.create(executor, user,  defaultGroupIds, actionData);
		    		importedAccounts++;
				}
				catch (ChangeVetoedException ex) {
					logger.warn("Failed to create " + user, ex);
					importErrors += 1;
				}
			}
		}

		// Runs once after all creates and updates, even when nothing was imported.
		Security.reload();

        // The three counts are left on the form for the result view.
        importAccountForm.setImportedAccounts(importedAccounts);
        importAccountForm.setUpdatedAccounts(updatedAccounts);
        importAccountForm.setErrorAccounts(importErrors);

		return success();
	}

	/**
	 * Reads a 1-based column from a row. An index past the end, or 0 or less, throws
	 * IndexOutOfBoundsException and yields "". For example, index 3 on a two-cell row gives "".
	 */
	private String getField(List list, int index) {
		String value;
		try {
			value = (String)list.get(index - 1);
		} catch (IndexOutOfBoundsException ex) {
			value = "";
		}

		return value;
	}

	/**
	 * Builds the choices offered before import: user types with free licenses and the roles of the
	 * account group.
	 */
	public Event createPreviewParameterList(RequestContext context) throws Exception {
		ImportAccountForm form = (ImportAccountForm)getFormObject(context);

	    List<LabelValueBean> userTypes = new ArrayList<LabelValueBean>(4);
		Map<String, LicenseUsers> licensedUsers = licenseCode.getLicensedUsers();
		for (LicenseUsers users : licensedUsers.values()) {
			for (UserLicense license : users.getUserLicenses()) {
				// A license is listed only if it has licenses and is either floating or still has
				// seats available. The value "productType:licenseType" is the format importData
				// splits on the colon. The label shows "[unlimited]" for floating licenses and "[N
				// available]" for the others.
				if (license.getLicenses() > 0 && (license.kindOf(LicenseKind.FLOATING) || users.getAvailable(license.getType()) > 0)) {
					String name = users.getType() + ":" + license.getType().name();
					userTypes.add(new LabelValueBean(
						users.getType() + " " + license.getType() + " [" +
						(license.kindOf(LicenseKind.FLOATING) ? "unlimited" : String.valueOf(users.getAvailable(license.getType())) + " available") + "]", name));
				}
			}
		}

		form.setAvailableUserTypes(userTypes);

		// Each role is offered by its description, with its id as the value; importData parses
		// that id as roleId.
		Collection<RoleDto> groupRoles = Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP);
		List<LabelValueBean> rolesList = new ArrayList<LabelValueBean>(groupRoles.size());
		for (RoleDto role : groupRoles) {
			rolesList.add(new LabelValueBean(role.getDescription(), role.getId().toString()));
		}

		form.setAvailableRoles(rolesList);

		return success();
	}

	public Event bindAndValidate(RequestContext context) throws Exception {
		return super.bindAndValidate(context);
	}

	/**
	 * Each flow gets a new, empty ImportAccountForm.
	 */
	protected Object createFormObject(RequestContext context) throws Exception {
		return new ImportAccountForm();
		}

	public Event setupForm(RequestContext context) throws Exception {
		return super.setupForm(context);
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

}
