/*
 * Import form for tracker items. setLayout builds the target fields from the tracker layout's
 * fields and then adds Comment and Closed at, whose ids are stored as the details and closed-at
 * offsets. The overridden autoAssignFields guesses which field each CSV column belongs to, first
 * by finding the description inside the label, then by Levenshtein distance. The form also holds
 * the tracker and project ids, the defaults and the date and number formats used by the import.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.LabelValueBean;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ImportIssueForm extends ImportForm {
	private static final int LEVENSTEIN_DISTANCE_THRESHOLD = 10;

	private int trackerId = -1;
	private int projId = -1;
	private int importedIssues = 0;
	private Integer closedAtLabelOffset;
	private Integer detailsLabelOffset;
	private Boolean emptyTracker;
	private Integer defaultUserId;
	private Integer defaultStatusId;
	private String dateFormat;
	private String numberFormat;
	private String trackerShortDescription;
	private TrackerLayoutDto layout;
	private UserDto user;
	List<LabelValueBean> statusList;
	List<LabelValueBean> userList;

	public ImportIssueForm() {
		// Lowers the base default of 4 to 2.
		setMinOfFields(2);
		formDescription = "Use this form to import tracker items from CSV file";
	}

	/**
	 * Picks "de" when the lowercased language or country starts with "de", and "us" otherwise.
	 * Example: a locale with language "en" and country "DE" gives "de"; language "fr" and country
	 * "FR" gives "us".
	 */
	public void setNumberFormat(Locale locale) {
		String language = locale.getLanguage(); // ISO 639 Alpha-2
		if (language == null) {
			language = "";
		}else{
			language = language.toLowerCase();
		}
		String country = locale.getCountry(); // ISO-3166 2-letter code, uppercase
		if (country == null) {
			country = "";
		}else{
			country = country.toLowerCase();
		}
		
		setNumberFormat( 	language.startsWith("de") ||
							country.startsWith("de")
							? "de"
							: "us"	);
	}
	
	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Boolean getEmptyTracker() {
		return emptyTracker;
	}
	
	public void setEmptyTracker(Boolean emptyTracker) {
		this.emptyTracker = emptyTracker;
	}

	public int getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(int trackerId) {
		this.trackerId = trackerId;
	}

	public void setProjId(int projId) {
		this.projId = projId;
	}

	public int getProjId() {
		return projId;
	}

	public void setClosedAtLabelOffset(Integer closedAtLabelOffset) {
		this.closedAtLabelOffset = closedAtLabelOffset;
	}

	public Integer getClosedAtLabelOffset() {
		return closedAtLabelOffset;
	}

	public void setDetailsLabelOffset(Integer detailsLabelOffset) {
		this.detailsLabelOffset = detailsLabelOffset;
	}

	public Integer getDetailsLabelOffset() {
		return detailsLabelOffset;
	}

	public Integer getDefaultUserId() {
		return defaultUserId;
	}

	public void setDefaultUserId(Integer defaultUserId) {
		this.defaultUserId = defaultUserId;
	}

	public Integer getDefaultStatusId() {
		return defaultStatusId;
	}

	public void setDefaultStatusId(Integer defaultStatusId) {
		this.defaultStatusId = defaultStatusId;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setNumberFormat(String numberFormat) {
		this.numberFormat = numberFormat;
	}

	public String getNumberFormat() {
		return numberFormat;
	}

	public String getTrackerShortDescription() {
		return trackerShortDescription;
	}

	public void setTrackerShortDescription(String trackerShortDescription) {
		this.trackerShortDescription = trackerShortDescription;
	}

	public TrackerLayoutDto getLayout() {
		return layout;
	}

	public void setLayout(TrackerLayoutDto layout) {
		this.layout = layout;
		// Fields are added only while the list is shorter than the layout. After one call the list
		// holds the layout fields plus two more, so calling again with the same layout adds
		// nothing.
		if (layout != null && layout.getFields() != null && getFieldList().size() < layout.getFields().size()) {
			int order = 1;
			boolean required = false;
			for (TrackerLayoutLabelDto label : layout.getFields()) {
				// A null required flag counts as optional.
				required = (label.getRequired() != null ? label.getRequired().booleanValue() : false);
				getFieldList().add(new ImportField(String.valueOf(order++), label.getLabelWithoutBR(), required));
			}
			// Example: a layout with 5 fields uses ids "1" to "5", so Comment gets id 6 (the
			// details offset) and Closed at gets id 7 (the closed-at offset).
			this.setDetailsLabelOffset(new Integer(order));
			getFieldList().add(new ImportField(String.valueOf(order++), "Comment", false));
			this.setClosedAtLabelOffset(new Integer(order));
			getFieldList().add(new ImportField(String.valueOf(order++), "Closed at", false));
		}
	}

	/**
	 * Every field whose description occurs in the column label, ignoring case, is mapped to that
	 * column; a later column that also matches replaces the earlier one. If nothing matches, the
	 * field nearest by Levenshtein distance (below 10) is used. Without a near field, the column
	 * number is used as a field id if that position is mandatory, and otherwise it is mapped to
	 * "0". Example: label "Sumary [2]" does not contain "Summary", but its distance to it is 5
	 * (one deletion plus four insertions for " [2]"), so Summary gets column 2.
	 */
	@Override
	protected void autoAssignFields(int fieldId, String label) {
		boolean match = false;

		// autoselect the fields if possible
		for (ImportField field : getFieldList()) {
			if (StringUtils.containsIgnoreCase(label, field.getDescription())) {
				getImportFieldMap().put(String.valueOf(field.getId()), String.valueOf(fieldId));
				match = true;
			}
		}

		// try to guess the field id based on Levenstein distance algorithm
		if (!match) {
			// Starting at 10 means that only distances from 0 to 9 can be chosen. On equal
			// distances the earlier field in the list is kept, because the comparison is strict.
			int minDistance = 10;
			String closestFieldId = "";
			for (ImportField field : getFieldList()) {

				// skip spaces in the description to get smaller distance between words
				String description = field.getDescription().replace(" ", "");

				int distance = StringUtils.getLevenshteinDistance(description, label);
				if (distance < minDistance) {
					minDistance = distance;
					closestFieldId = field.getId();
				}
			}

			// closestFieldId stays empty when no field came within the distance limit.
			if (StringUtils.trimToNull(closestFieldId) != null) {
				getImportFieldMap().put(closestFieldId, String.valueOf(fieldId));
			} else if (fieldId - 1 < getFieldList().size()
							&& getFieldList().get(fieldId - 1).isMandatory())
			{
				getImportFieldMap().put(String.valueOf(fieldId), String.valueOf(fieldId));
			} else {
				getImportFieldMap().put(String.valueOf(fieldId), String.valueOf(0));
			}
		}
	}

	public void setUserList(List<LabelValueBean> userList) {
		this.userList = userList;
	}

	public List<LabelValueBean> getUserList() {
		return userList;
	}

	public void setStatusList(List<LabelValueBean> statusList) {
		this.statusList = statusList;
	}

	public List<LabelValueBean> getStatusList() {
		return statusList;
	}

	public void setImportedIssues(int importedIssues) {
		this.importedIssues = importedIssues;
	}

	public int getImportedIssues() {
		return importedIssues;
	}

}
