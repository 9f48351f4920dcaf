package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

/**
 * Utility class for constructing restrictions of tracker item field criteria.
 */
public class TrackerItemRestrictions extends Restrictions {
	public static final String ID = "TASK.id";
	public static final String PARENT_ID = "TASK.parent_id";
	public static final String PROJECT_ID = "TRACKER.proj_id";
	public static final String PROJECT_NAME = "PROJECT.name";
	public static final String TRACKER_ID = "TASK.type_id";
	public static final String TRACKER_NAME = "TRACKER.name";
	public static final String TRACKER_KEY_NAME = "TRACKER.key_name";

	public static final String NO_OF_ATTACHMENTS = "TASK.noOfAttachments";

	public static final String STATUS_ID = "TASK.status_id";
	public static final String PRIORITY = "TASK.priority";

	public static final String SUBMITTED_AT = "TASK.submitted_at";
	public static final String SUBMITTER_ID = "TASK.submitted_by";
	public static final String SUBMITTER_NAME = "UPPER(SUBMITTER.name)";
	public static final String MODIFIED_AT = "TASK.modified_at";
	public static final String MODIFIED_BY = "TASK.modified_by";
	public static final String ASSIGNED_AT = "TASK.assigned_at";

	public static final String SUMMARY = "TASK.summary";
	public static final String DESCRIPTION = "TASK.details";

	public static final String START_DATE = "TASK.start_date";
	public static final String END_DATE = "TASK.close_date";
	public static final String ESTIMATED_HOURS = "TASK.estimated_hours";
	public static final String SPENT_HOURS = "TASK.spent_hours";
	public static final String CLOSED_AT = "TASK.closed_at";

	/**
	 * Returns the SQL column name associated with the built-in label identifier.
	 * See label identifiers in {@link TrackerLayoutLabelDto}.
	 *
	 * @param labelId - the field identifier.
	 * @return - the SQL column name associated with the field.
	 */
	public static String getSqlColumnName(int labelId) {
		// IDs without a direct column return null.
		String value = null;
		switch (labelId) {
			case 0:
				value = ID;
				break;

			case 2:
				value = PRIORITY;
				break;

			case 3:
				value = SUMMARY;
				break;

			case 7:
				value = STATUS_ID;
				break;

			case 1:
				value = TRACKER_ID;
				break;

			case 6:
				value = SUBMITTER_ID;
				break;

			case 4:
				value = SUBMITTED_AT;
				break;

			case 75:
				value = MODIFIED_BY;
				break;

			case 74:
				value = MODIFIED_AT;
				break;

			case 8:
				value = START_DATE;
				break;

			case 9:
				value = END_DATE;
				break;

			case 10:
				value = ESTIMATED_HOURS;
				break;

			case 11:
				value = SPENT_HOURS;
				break;

			case 80:
				value = DESCRIPTION;
				break;

			case 76:
				value = PARENT_ID;
				break;

			case 73:
				value = TRACKER_KEY_NAME;
				break;

			case 72:
				value = PROJECT_ID;
				break;

			case 29:
				value = ASSIGNED_AT;
				break;

			case 81:
				value = CLOSED_AT;
				break;
		}
			
		return value;
	}

	/**
	 * Returns the SQL column name or buildin function name associated with the field.
	 * See label identifiers in {@link TrackerLayoutLabelDto}.
	 *
	 * @param labelId - the field identifier.
	 * @return - the SQL column name associated with the field.
	 */
	public static String getSqlOrderByName(int labelId) {
		String attrName = null;
		switch (labelId) {
			case 0:
				attrName = ID;
				break;

			case 76:
				attrName = PARENT_ID;
				break;

			case 72:
				attrName = "UPPER(PROJECT.name)";
				break;

			case 73:
				attrName = "UPPER(TRACKER.key_name)";
				break;

			case 1:
				attrName = "UPPER(TRACKER.name)";
				break;

			case 6:
				attrName = SUBMITTER_NAME;
				break;

			case 4:
				attrName = SUBMITTED_AT;
				break;

			case 75:
				attrName = MODIFIED_BY;
				break;

			case 74:
				// Items never modified sort by their submission time instead of by a null value.
				attrName = "CASE WHEN TASK.modified_at IS NULL THEN TASK.submitted_at ELSE TASK.modified_at END";
				break;

			case 8:
				attrName = START_DATE;
				break;

			case 9:
				attrName = END_DATE;
				break;

			case 10:
				attrName = ESTIMATED_HOURS;
				break;

			case 11:
				attrName = SPENT_HOURS;
				break;

			case 80:
				attrName = DESCRIPTION;
				break;

			case 3:
				attrName = SUMMARY;
				break;

			case 5:
				// TODO: handle db union or join construction instead?
				attrName = "task_assoc_field_value(TASK.id," + labelId + ")";
				break;

			case 29:
				attrName = ASSIGNED_AT;
				break;

			case 81:
				attrName = CLOSED_AT;
				break;

			case 2:
				// sort by the option order of the priority choice field
				attrName = "task_choice_sort_value(TASK.type_id,2," + PRIORITY + ")";
				break;

			case 13:
			case 16:
			case 17:
			case 14:
			case 15:
			case 30:
			case 31:
				// Multi-value choice fields sort through a database function because they have no
				// single column.
				attrName = "task_choice_field_value(TASK.id," + labelId + ")";
				break;

			case 32:
				// TODO: handle db union or join construction instead?
				attrName = "task_assoc_field_value(TASK.id," + labelId + ")";
				break;

			case 7:
				attrName = "task_choice_sort_value(TASK.type_id,7," + STATUS_ID + ")";
				break;
		}
		return attrName;
	}

	/**
	 * Returns whether the label can be sorted in the database.
	 * @param label  - the label to get sorting feasibility for.
	 * @return - <code>true</code> if a label can be sorted efficiently in database.
	 */
	public static boolean canSortInDatabase(TrackerLayoutLabelDto label) {
		if (label != null && label.getId() != null) {
			// Reports user references, custom fields and choice fields as sortable even when the
			// ID lookup gives no expression, because the label-based overload builds one for them.
			return (getSqlOrderByName(label.getId()) != null) || label.isUserReferenceField() || label.isUserDefined()
				|| label.isChoiceField();  // TODO: remove label.isChoiceField() if cached ORDER BY clause is built out
		}
		return false;
	}

	/**
	 * Returns the order by attribute for a label.
	 * @param label  - the label.
	 * @return - the statement to insert into the SQL.
	 */
	public static String getSqlOrderByName(TrackerLayoutLabelDto label) {
		String result = null;
		// The built-in mapping by ID takes precedence; a function is built only when that mapping
		// gives null.
		if (label != null && label.getId() != null && (result = getSqlOrderByName(label.getId())) == null) {
			String function = null;
			if (label.isUserDefined()) {
				// Input types 1 and 2 use the numeric function so they sort by number rather than
				// by text.
				switch (label.getInputType())
				{
					case 1:
					case 2:
						function = "task_numeric_field_value";
						break;
					default:
						function = "task_custom_field_value";
						break;
				}
			} else if (label.isUserReferenceField() || label.isDynamicChoice()) {
				function = "task_assoc_field_value";
			} else if (label.isChoiceField()) {
				function = "task_choice_field_value";
			}

			if (function != null) {
				// The extra 13 characters leave room for the parentheses, the comma and the digits
				// of the ID, as in "task_custom_field_value(TASK.id,1000)".
				StringBuilder buf = new StringBuilder(function.length() + ID.length() + 13);
				buf.append(function).append("(").append(ID).append(",").append(label.getId()).append(")");
				result = buf.toString();
			}
		}
		return result;
	}
}
