/*
 * Imports user accounts from tabular rows that the form holds, where each row is a list of cells
 * and the form's field map gives, for each field id, the column to read. Each static
 * ImportAccountField copies one cell string into one UserDto property. importData walks the rows
 * from the chosen start row and skips rows that lack mandatory values. It updates existing
 * accounts right away when overwrite is on, and collects new accounts so their license demand can
 * be checked as one batch before any of them is created. createPreviewParameterList builds the
 * "productType:licenseType" choices that importData later splits at the colon.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.flow.form.ImportAccountForm;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ImportAccountAction extends AbstractImportAction<ImportAccountForm> {
	private static final Logger logger = Logger.getLogger(ImportAccountAction.class);

	/**
	 * Base for the import columns: the label key is built from the id, so "name" gives
	 * "user.name.label". importData calls storeValue only with a non-null cell value.
	 */
	abstract static class ImportAccountField extends ImportForm.ImportField {
		public ImportAccountField(String id, boolean isMandatory) {
			super(id, "user." + id + ".label", isMandatory);
		}

		public abstract void storeValue(UserDto user, String value);
	}

	/**
	 * Mandatory; importData also reads this column to look up an existing account by name.
	 */
	public static final ImportAccountField NAME = new ImportAccountField("name", true) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setName(value);
		}
	};

	public static final ImportAccountField LASTNAME = new ImportAccountField("lastName", true) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setLastName(value);
		}
	};

	public static final ImportAccountField FIRSTNAME = new ImportAccountField("firstName", true) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setFirstName(value);
		}
	};

	public static final ImportAccountField EMAIL = new ImportAccountField("email", true) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setEmail(value);
		}
	};

	public static final ImportAccountField TITLE = new ImportAccountField("title", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setTitle(value);
		}
	};

	public static final ImportAccountField PHONE = new ImportAccountField("phone", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setPhone(value);
		}
	};

	public static final ImportAccountField MOBILE = new ImportAccountField("mobile", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setMobile(value);
		}
	};

	public static final ImportAccountField COMPANY = new ImportAccountField("company", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setCompany(value);
		}
	};

	public static final ImportAccountField ADDRESS = new ImportAccountField("address", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setAddress(value);
		}
	};

	public static final ImportAccountField CITY = new ImportAccountField("city", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setCity(value);
		}
	};

	public static final ImportAccountField ZIP = new ImportAccountField("zip", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setZip(value);
		}
	};

	public static final ImportAccountField STATE = new ImportAccountField("state", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setState(value);
		}
	};

	public static final ImportAccountField COUNTRY = new ImportAccountField("country", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setCountry(value);
		}
	};

	public static final ImportAccountField SKILLS = new ImportAccountField("skills", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			user.setSkills(value);
		}
	};

	/**
	 * A blank cell leaves the type unchanged: the default type for a new user, or the stored type
	 * when updating.
	 */
	public static final ImportAccountField TYPE = new ImportAccountField("type", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			if (StringUtils.isNotBlank(value)) {
				user.setType(value);
			}
		}
	};

	/**
	 * The value is upper-cased and first tried as a UserLicenseType constant name, then as a
	 * UserType name paired with FLOATING. If neither matches, the kind is left unchanged.
	 */
	public static final ImportAccountField KIND = new ImportAccountField("kind", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			if (value != null) {
				value = value.toUpperCase();
				try {
					user.setKind(UserLicenseType.valueOf(value));
				} catch(IllegalArgumentException ex) {
					try {
						user.setKind(UserLicenseType.get(UserType.valueOf(value), LicenseKind.FLOATING));
					} catch(IllegalArgumentException eex) {
					}
				}
			}
		}
	};

	/**
	 * Accepts only these three exact lower-case strings, since no case folding is done; any other
	 * value is ignored.
	 */
	public static final ImportAccountField STATUS = new ImportAccountField("status", false) {
		@Override
		public void storeValue(UserDto user, String value) {
			if (value.equals("activated") || value.equals("inactivation") || value.equals("disabled")) {
				user.setStatus(value);
			}
		}
	};

	/**
	 * Injected through setUserManager and used for both updates and creations.
	 */
	private UserManager userManager;

	private LicenseCode licenseCode;

	@Override
	public Event importData(RequestContext context) throws Exception {
		super.importData(context);

		final ImportAccountForm importAccountForm = getFormObject(context);
		final UserDto executor = (UserDto) context.getExternalContext().getCurrentUser();
		final HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();

		final FastDateFormat dateFormat = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM, request.getLocale());
		final FastDateFormat dateTimeFormat = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.SHORT, request.getLocale());

		// A missing overwrite flag counts as false, so existing accounts are skipped.
		Boolean overwriteValue = importAccountForm.getOverwrite();
		final boolean overwrite;
		overwrite = overwriteValue != null && overwriteValue.booleanValue();
		logger.info("overwrite existing account: " + overwrite);

		// The form's start row is 1-based and is turned into a 0-based index, clamped at 0: 1
		// gives 0, and 0 gives -1, which is raised to 0.
		int startImportAtRow = importAccountForm.getStartImportAtRow();
		if (--startImportAtRow < 0) {
			startImportAtRow = 0;
		}

		final String defaultStatus;
		defaultStatus = importAccountForm.getDefaultStatus();

		final int role_id;
		final List<Integer> defaultGroupIds;
		// Throws NumberFormatException on non-numeric input; a value of 0 or less means no default
		// group, and a positive id becomes a one-element group list.
		role_id = Integer.parseInt(importAccountForm.getRoleId());
		defaultGroupIds = role_id > 0 ? PersistenceUtils.<Integer> createSingleItemList(new Integer(role_id)) : null;

		String defaultUserType;
		// The selected type has the form "productType:licenseType". Without a colon,
		// substringAfter yields an empty string, valueOf throws, defaultKind stays null, and the
		// whole string becomes the type.
		defaultUserType = StringUtils.trimToNull(importAccountForm.getDefaultUserType());
		UserLicenseType defaultKind = null;
		if (defaultUserType != null) {

			try {
				defaultKind = UserLicenseType.valueOf(StringUtils.substringAfter(defaultUserType, ":"));
			} catch (IllegalArgumentException ex) {
			}

			defaultUserType = StringUtils.substringBefore(defaultUserType, ":");
		}

		List<List<Object>> data = importAccountForm.getDataList();
		// Returns an error with zero imported when no rows exist at or after the start row.
		if (data.size() <= startImportAtRow) {
			importAccountForm.setImportedAccounts(0);
			logger.warn("Nothing to import");
			return error();
		}

		data = data.subList(startImportAtRow, data.size());

		final ActionData actionData = new ActionData(request);
		int importedAccounts = 0;
		int updatedAccounts = 0;
		int importErrors = 0;

		List<UserDto> accounts = new ArrayList<UserDto>(data.size());
		// Counts from the first imported row, so logged row numbers are offset by the start row:
		// with a start row of 3, the form's third row is logged as 1.
		int rowIdx = 0;
		for (List<Object> record : data) {
			rowIdx++;

			// Skip the record unless all mandatory fields have a value
			boolean allMandatoryFieldsFilled = true;
			// Checks every mandatory field without stopping early; an empty string fails just like
			// a missing cell.
			for (ImportForm.ImportField field : importAccountForm.getFieldList()) {
				if (field.isMandatory()) {
					final String value = getField(record, importAccountForm, field);
					allMandatoryFieldsFilled = allMandatoryFieldsFilled && StringUtils.isNotEmpty(value);
				}
			}

			if (!allMandatoryFieldsFilled) {
				if (logger.isWarnEnabled())
					logger.warn("Skipping record: " + rowIdx + ", not all mandatory fields has value");
				continue;
			}

			final String account;
			account = getField(record, importAccountForm, NAME);

			// Checked again because isBlank also rejects whitespace-only names, which isNotEmpty
			// let through.
			if (StringUtils.isBlank(account)) {
				if (logger.isDebugEnabled())
					logger.debug("Skipping blank account: <" + account + "> row: " + rowIdx);
				continue;
			}

			boolean updateAccount = false;
			UserDto user = Acl.findUser(account);
			if (user == null) {
				// New accounts get the form defaults and date patterns for the request locale;
				// mapped cells may override these below.
				user = new UserDto();

				user.setStatus(defaultStatus);
				user.setType(defaultUserType);
				user.setKind(defaultKind);

				user.setDateFormatPattern(dateFormat.getPattern());
				user.setDateTimeFormatPattern(dateTimeFormat.getPattern());
			} else {
				if (!overwrite) {
					if (logger.isDebugEnabled())
						logger.debug("Skipping existing account: <" + account + "> row: " + rowIdx);
					continue;
				}
				// Works on a copy, so the instance returned by Acl is not touched before
				// userManager.update runs.
				user = (UserDto) user.clone();
				updateAccount = true;
			}

			for (ImportForm.ImportField field : importAccountForm.getFieldList()) {
				// The cast requires that the form's field list holds only ImportAccountField
				// instances.
				final ImportAccountField acf = (ImportAccountField) field;

				final String value;
				value = getField(record, importAccountForm, acf);

				// Null cells leave the current value in place, but empty strings are stored,
				// except by TYPE.
				if (value != null) {
					acf.storeValue(user, value);
				}
			}

			// Updates are written row by row as they are reached; a veto is counted as an error
			// and the import goes on.
			if (updateAccount) {
				try {
					userManager.update(executor, user, defaultGroupIds != null && defaultGroupIds.size() > 0 ? defaultGroupIds : null, actionData);
					updatedAccounts++;
				} catch (ChangeVetoedException ex) {
					logger.warn("Failed to update " + user, ex);
					importErrors++;
				}
			} else {
				accounts.add(user);
			}
		}

		if (accounts.size() > 0) {

			// The cast requires the injected LicenseCode to be a LicenseCodeImpl; new users are
			// grouped per product license.
			Map<String, LicenseUsers> licenseUsers = ((LicenseCodeImpl) licenseCode).getUsersPerProductLicense(accounts);

			for (LicenseUsers newUsers : licenseUsers.values()) {
				for (UserLicenseType type : newUsers.getCounterTypes()) {

					int count = newUsers.getUsedLicenses(type);
					// If any license type cannot take all of its new users, an error is returned
					// before any account is created. Updates already written stay in place.
					if (count > 0 && !licenseCode.isNewUsersAvailable(count, newUsers.getType(), type)) {
						int used = licenseCode.getLicensedUsers(newUsers.getType()).getUsedLicenses(type);
						int avail = newUsers.getUserLicense(type).getLicenses();

						String msg = "No additional " + count + " " + "'" + newUsers.getType() + " " + type + "' available [" + used + " of " + avail + " in use]";
						return error(new IllegalStateException(msg));
					}
				}
			}

			// Creation happens only after the whole batch passed the license check; each veto is
			// counted and skipped.
			for (UserDto user : accounts) {
				try {
					userManager.create(executor, user, defaultGroupIds, actionData);
					importedAccounts++;
				} catch (ChangeVetoedException ex) {
					logger.warn("Failed to create " + user, ex);
					importErrors++;
				}
			}

		}

		// Reached after every successful pass, even when nothing changed; the early error returns
		// skip it.
		Security.reload();

		importAccountForm.setImportedAccounts(importedAccounts);
		importAccountForm.setUpdatedAccounts(updatedAccounts);
		importAccountForm.setErrorAccounts(importErrors);
		return success();
	}

	/**
	 * Returns null when the field has no mapped column, when the column lies past the end of the
	 * row, or when the cell is null; otherwise it returns the cell's toString.
	 */
	private String getField(List<Object> data, ImportAccountForm form, ImportForm.ImportField field) {
		try {
			Integer mappedColumn = (Integer) form.getImportFieldMap().get(field.getId());
			if (mappedColumn == null) {
				return null;
			}
			Object dataObj = data.get(mappedColumn);

			return dataObj == null ? null : dataObj.toString();
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}

	@Override
	public Event createPreviewParameterList(RequestContext context) throws Exception {
		final ImportAccountForm form = this.<ImportAccountForm> getFormObject(context);

		final List<LabelValueBean> userTypes = new ArrayList<LabelValueBean>(4);

		Map<String, LicenseUsers> licensedUsers = licenseCode.getLicensedUsers();
		for (LicenseUsers users : licensedUsers.values()) {
			for (UserLicense license : users.getUserLicenses()) {
				if (license.getLicenses() > 0 && (license.kindOf(LicenseKind.FLOATING) || users.getAvailable(license.getType()) > 0)) {

					final String name = users.getType() + ":" + license.getType().name();
					userTypes.add(new LabelValueBean(users.getType() + " " + license.getType() + " [" + (license.kindOf(LicenseKind.FLOATING) ? "unlimited" : String.valueOf(users.getAvailable(license.getType())) + " available") + "]", name));
				}
			}
		}

		form.setAvailableUserTypes(userTypes);
		// Offers the group roles of the account group; the chosen id becomes the default group in
		// importData.
		form.setAvailableRoles(Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP));

		return success();
	}

	public Object createFormObject(RequestContext context) throws Exception {
		return new ImportAccountForm();
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}
}
