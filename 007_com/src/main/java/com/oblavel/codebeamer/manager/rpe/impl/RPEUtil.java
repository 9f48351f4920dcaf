/*
 * Static helpers that map a report status to a tracker's status option by name and that check or
 * build names following Java identifier rules.
 */
package com.oblavel.codebeamer.manager.rpe.impl;

import com.oblavel.codebeamer.manager.rpe.RPEReportStatus;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RPEUtil {

	private static final String VALID_FIELD_NAME_PATTERN = "^[_$a-zA-Z]+[A-Za-z0-9_$]{0,}$";

	public enum RPEField {

		TEMPLATE_FIELD_NAME("Template"),
		REPORT_FILED_NAME("Report"),
		JOB_ID_FIELD_NAME("Job ID"),
		JOB_URL_FIELD_NAME("Job URL"),
		SECRET_FIELD_NAME("Secret");


		private String name;
		
		RPEField(String name) {
			this.name = name;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * Case-insensitive lookup by display name, so "job id" gives JOB_ID_FIELD_NAME. Returns
		 * null for a null or empty name or when nothing matches.
		 */
		public static RPEField getInstance(String name) {
			RPEField instance = null;
			if (StringUtils.isEmpty(name)) {
				return instance;
			}
			
			for (RPEField current : RPEField.values()) {
				if (current.getName().equalsIgnoreCase(name)) {
					instance = current;
					break;
				}
			}
			
			return instance;
		}
		
	}

	/**
	 * Scans the tracker's status choice options and returns the first whose name equals the
	 * status's default name ignoring case, or null when none does. If two options share a name,
	 * the map's iteration order decides which is returned.
	 */
	public static TrackerChoiceOptionDto findStatus(RPEReportStatus status, TrackerDto tracker, TrackerItemFieldHandler fieldHandler) {
		TrackerChoiceOptionDto result = null;
		Map<Object, TrackerChoiceOptionDto> options = (Map) fieldHandler.getChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
		for (TrackerChoiceOptionDto option : options.values()) {
			if (status.getDefaultName().equalsIgnoreCase(option.getName())) {
				result = option;
				break;
			}
		}
		return result;
	}

	/**
	 * Check for java valid field name.
	 * <ul>
	 * <li>The first character must be an underscore (_), a dollar sign ($), or a
	 * character in the Basic Latin alphabet: a-z, A-Z.</li>
	 * <li>The remaining character may include underscores, dollar signs, or
	 * letters (without accents and other special) or digits.</li>
	 * </ul>
	 * 
	 * @param fieldName
	 * @return
	 */
	public static boolean isValidFieldName(String fieldName) {
		boolean result = false;
		Pattern validFieldNamePattern = Pattern.compile(VALID_FIELD_NAME_PATTERN);
		Matcher matcher = validFieldNamePattern.matcher(fieldName);
		// find() acts as a full match here because the pattern is anchored at both ends: "_a1"
		// matches and "1a" does not. fieldName must not be null.
		if (matcher.find()) {
			result = true;
		}
		return result;
	}

	public static final String convertLabelToValidVariableName(String label) {
		String name = "";
		if (StringUtils.isEmpty(label)) {
			return name;
		}
		// Strips every character except letters, digits, _ and $, then prefixes _ when the
		// remainder does not start with a letter, _ or $. So "1st Report!" becomes "_1stReport"
		// and "!!!" becomes "_".
		name = label.replaceAll("[^A-Za-z0-9_$]", "");
		Pattern pattern = Pattern.compile("^[_$a-zA-z].*");
		Matcher matcher = pattern.matcher(name);
		if (!matcher.find()) {
			name = String.format("_%s", name);
		}
		return name;
	}
}
