/*
 * Defines the fixed set of account columns an import can fill, each as a constant anonymous
 * subclass whose storeValue writes one imported string into the matching UserDto property. Each
 * constructor call resolves a localized description from the key "user.<id>.label" and appends the
 * new instance to the shared static list importAccountFields. Once the class has initialized, that
 * list holds every constant in declaration order. Only name, lastName, firstName and email are
 * mandatory. Most fields store the value exactly as given, while status and timeZonePattern check
 * it first and may leave the account unchanged.
 */
package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * Defines the import fields for an account. Supports (optional) mapping when the import data is imported.
 */
abstract public class ImportAccountField extends ImportField {

	/**
	 * Declared before the constants on purpose: static initializers run in textual order, so the
	 * list must already exist when each constant's constructor adds itself. Moved below them,
	 * those add calls would hit a null list during class initialization.
	 */
	public static List<ImportField> importAccountFields = new ArrayList<ImportField>();

	/*
	 * Constructor
	 */
	public ImportAccountField(String id, boolean isMandatory) {
		// The id doubles as a provisional description, which is replaced on the next line once the
		// message code can be built from the id.
		super(id, id, isMandatory);
		// getMessageCode is the override below, so the id "lastName" resolves through the key
		// "user.lastName.label".
		this.description = SimpleMessageResolver.getInstance(null).getMessage(getMessageCode());
		importAccountFields.add(this);
	}

	@Override
	public String getMessageCode() {
		// Builds the key from the id rather than the description, so it stays stable even after
		// the description has been replaced by the resolved text.
		String code = String.format("user.%s.label", getId());
		return code;
	}

	/**
	 * Stores the value into the account
	 * @param account account to update
	 * @param value value from the imported data
	 */
	abstract public void storeValue(UserDto account, String value);

	/**
	 * All fields that can be imported for an account
	 */
	public static final ImportAccountField NAME = new ImportAccountField("name", true) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setName(value);
		}
	};
	public static final ImportAccountField LASTNAME = new ImportAccountField("lastName", true) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setLastName(value);
		}
	};
	public static final ImportAccountField FIRSTNAME = new ImportAccountField("firstName", true) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setFirstName(value);
		}
	};
	public static final ImportAccountField EMAIL = new ImportAccountField("email", true) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setEmail(value);
		}
	};
	public static final ImportAccountField TITLE = new ImportAccountField("title", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setTitle(value);
		}
	};
	public static final ImportAccountField PHONE = new ImportAccountField("phone", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setPhone(value);
		}
	};
	public static final ImportAccountField MOBILE = new ImportAccountField("mobile", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setMobile(value);
		}
	};
	public static final ImportAccountField COMPANY = new ImportAccountField("company", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setCompany(value);
		}
	};
	public static final ImportAccountField ADDRESS = new ImportAccountField("address", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setAddress(value);
		}
	};
	public static final ImportAccountField CITY = new ImportAccountField("city", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setCity(value);
		}
	};
	public static final ImportAccountField ZIP = new ImportAccountField("zip", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setZip(value);
		}
	};
	public static final ImportAccountField STATE = new ImportAccountField("state", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setState(value);
		}
	};
	public static final ImportAccountField COUNTRY = new ImportAccountField("country", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setCountry(value);
		}
	};
	public static final ImportAccountField SKILLS = new ImportAccountField("skills", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setSkills(value);
		}
	};
	public static final ImportAccountField STATUS = new ImportAccountField("status", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			// Accepts only the three exact, case-sensitive strings; anything else, e.g.
			// "Activated" or an empty cell, leaves the existing status untouched rather than
			// clearing it.
			if (StringUtils.isNotEmpty(value)
					&& (value.equals("activated") || value.equals("inactivation") || value.equals("disabled"))) {
				account.setStatus(value);
			}
		}
	};
	public static final ImportAccountField TIMEZONE = new ImportAccountField("timeZonePattern", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			// Trimming first means " Europe/Berlin " is stored without the spaces, and a blank or
			// null cell becomes null so nothing is stored.
			value = StringUtils.trimToNull(value);
			if (value != null) {
				try {
					// The returned zone is discarded; the trimmed text itself is what gets stored,
					// and any exception from the lookup leaves the account unchanged.
					TimeZone.getTimeZone(value);
					account.setTimeZonePattern(value);
				} catch (Exception e) {
					// ignore
				}
			}
		}
	};
	public static final ImportAccountField PASSWORD = new ImportAccountField("password", false) {
		@Override
		public void storeValue(UserDto account, String value) {
			account.setPassword(value);
		}
	};

}
