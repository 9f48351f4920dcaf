/*
 * Locates the tracker field labelled "Run only Accepted TestCases" once at construction, from
 * either a tracker or an item, and reads or writes it as a boolean. Missing fields or values fall
 * back to a default from the caller, and the tracker's configured default is parsed from its text
 * form.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.trackeritems.IssueFields;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class RunOnlyAcceptedTestCasesField extends IssueFields {

	private static final Logger logger = Logger.getLogger(RunOnlyAcceptedTestCasesField.class);
	
	private static final String RUN_ONLY_ACCEPTED_TESTCASES = "Run only Accepted TestCases";
	
	public static Predicate<TrackerLayoutLabelDto> RUN_ONLY_ACCEPTED_TESTCASES_FIELD = new Predicate<TrackerLayoutLabelDto>() {

		@Override
		public boolean apply(TrackerLayoutLabelDto input) {
			// Exact, case-sensitive match on the field label.
			return RUN_ONLY_ACCEPTED_TESTCASES.equals(input.getLabel());
		}
		
		@Override
		public String toString() {
			return "'" + RUN_ONLY_ACCEPTED_TESTCASES + "'";
		}
		
	};
	
	
	private TrackerLayoutLabelDto field;
	
	
	
	public RunOnlyAcceptedTestCasesField(UserDto user, TrackerDto tracker, ApplicationContext ctx) {
		super(user, tracker, ctx);
		
		// The field is resolved once here, so later calls reuse the same field object.
		findField();
	}

	private void findField() {
		field = super.getField(RUN_ONLY_ACCEPTED_TESTCASES_FIELD);
	}
	
	public RunOnlyAcceptedTestCasesField(UserDto user, TrackerItemDto item, ApplicationContext ctx) {
		super(user, item, ctx);
		
		findField();
	}
	
	public TrackerLayoutLabelDto getField() {
		return field;
	}

	public boolean getValue(TrackerItemDto item, boolean defaultValue){
		boolean value = defaultValue;
		
		if (field == null) {
			return value;
		}

		final Object fval = field.getValue(item);
		if (fval == null) {
			return value;
		}
		
		// Only Boolean TRUE yields true; any other non-null value yields false rather than the
		// default.
		value = Boolean.TRUE.equals(fval);

		return value;
	}
	public boolean setValue(TrackerItemDto item, boolean value) {
		try {
			if (field != null) {
				field.setValue(item, value);
			}
			// Also returns true when the field is absent and nothing was written; false comes only
			// from an exception in the setter.
			return true;
		} catch (Throwable th) {
			logger.warn("Missing field " + RUN_ONLY_ACCEPTED_TESTCASES + " on " + item, th);
			return false;
		}
	}
	
	public Boolean getTrackerDefaultValue() {
		TrackerLayoutLabelDto f = getField();
		if (f == null) {
			return null;
		}
		
		final String val = f.getDefaultValue();
		if (StringUtils.isBlank(val)) {
			return null;
		}
		
		// Boolean.valueOf ignores case: "TRUE" gives true, while "yes" or "1" gives false.
		final Boolean def = Boolean.valueOf(val);

		return def;
	}
	
}
