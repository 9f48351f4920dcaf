/*
 * Maps tracker item layout label IDs to SQL column names and ORDER BY expressions over the TASK,
 * TRACKER, PROJECT and SUBMITTER aliases, and builds bit tests on TASK.flags. The column and sort
 * lookups are plain switches that yield null for any ID without a case. The field-based sort
 * lookup tries the ID switch first and otherwise picks a database function by the field's kind.
 * canSortInDatabase relies on that same switch plus the kind checks. The ID constant is also used
 * by the reference criterion to correlate its EXISTS subquery with the outer item.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.EnumSet;
import java.util.Set;

public class TrackerItemRestrictions extends Restrictions {
	/** tracker item ID **/
	public static final String ID = "TASK.id";

	/** tracker item parent ID **/
	public static final String PARENT_ID = "TASK.parent_id";

	/** project ID of the tracker **/
	public static final String PROJECT_ID = "TRACKER.proj_id";

	/** project name of the tracker **/
	public static final String PROJECT_NAME = "PROJECT.name";

	/** tracker ID **/
	public static final String TRACKER_ID = "TASK.type_id";
	
	/** tracker title **/
	public static final String TRACKER_NAME = "TRACKER.name";
	
	/** tracker key name **/
	public static final String TRACKER_KEY_NAME = "TRACKER.key_name";
	
	/** tracker type ID **/
	public static final String TRACKER_TYPE_ID = "TRACKER.desc_id";

	/** number of attachments **/
	public static final String NO_OF_ATTACHMENTS = "TASK.noOfAttachments";

	/** tracker item status **/
	public static final String STATUS_ID = "TASK.status_id";
	
	/** tracker item priority **/
	public static final String PRIORITY = "TASK.priority";
	
	/** when tracker item was submitted **/
	public static final String SUBMITTED_AT = "TASK.submitted_at";
	
	/** who submitted the tracker item **/
	public static final String SUBMITTER_ID = "TASK.submitted_by";

	/** who submitted the tracker item **/
	public static final String SUBMITTER_NAME = "UPPER(SUBMITTER.name)";

	/** modification date **/
	public static final String MODIFIED_AT = "TASK.modified_at";
	
	/** who modified the tracker item **/
	public static final String MODIFIED_BY = "TASK.modified_by";

	/** when tracker item last assigned **/
	public static final String ASSIGNED_AT = "TASK.assigned_at";
	
	/** tracker item summary **/
	public static final String SUMMARY = "TASK.summary";
	
	/** tracker item description **/
	public static final String DESCRIPTION = "TASK.details";
	
	/** description format (plain text or HTML) **/
	public static final String DESC_FORMAT = "TASK.ishtml";

	/** tracker item start date **/
	public static final String START_DATE = "TASK.start_date";
	
	/** tracker item end date **/
	public static final String END_DATE = "TASK.close_date";
	
	/** tracker item estimted hours **/
	public static final String ESTIMATED_HOURS = "TASK.estimated_hours";
	
	/** tracker item spent hours **/
	public static final String SPENT_HOURS = "TASK.spent_hours";
	
	/** when tracker item was closed **/
	public static final String CLOSED_AT = "TASK.closed_at";
	
	/** tracker item flags **/
	public static final String FLAGS = "TASK.flags";
	
	
	/**
	 * Any ID without a case returns null, for example 5 or 32, so callers must handle a missing
	 * column.
	 */
	public static String getSqlColumnName(int layoutLabelId) {
		String value = null;
		switch (layoutLabelId) {
		case 0	: value = ID; break;
		case 1	: value = TRACKER_ID; break;
		case 2	: value = PRIORITY; break;
		case 3	: value = SUMMARY; break;
		case 8	: value = START_DATE; break;
		case 9	: value = END_DATE; break;
		case 7	: value = STATUS_ID; break;
		case 29	: value = ASSIGNED_AT; break;
		case 10	: value = ESTIMATED_HOURS; break;
		case 11	: value = SPENT_HOURS; break;
		case 6	: value = SUBMITTER_ID; break;
		case 4	: value = SUBMITTED_AT; break;
		case 75	: value = MODIFIED_BY; break;
		case 74	: value = MODIFIED_AT; break;
		case 72	: value = PROJECT_ID; break;
		case 76	: value = PARENT_ID; break;
		case 73	: value = TRACKER_KEY_NAME; break;
		case 80	: value = DESCRIPTION; break;
		case 84	: value = DESC_FORMAT; break;
		case 85	: value = FLAGS; break;
		case 81	: value = CLOSED_AT; break;
		}
		return value;
	}
	
	

	/**
	 * Unlike getSqlColumnName, tracker, project, key and submitter names sort case-insensitively,
	 * and priority and status sort through task_choice_sort_value. IDs 5 and 32 share one case, so
	 * 5 yields task_ref_field_value(TASK.id,5). IDs 80, 84 and 85 have no case here and return
	 * null.
	 */
	public static String getSqlOrderByName(int layoutLabelId) {
		String value = null;
		switch (layoutLabelId) {
		case 0	: value = ID; break;
		case 1	: value = "UPPER(TRACKER.name)"; break;
		case 2	: value = "task_choice_sort_value(TASK.type_id,2,TASK.priority)"; break;
		case 3	: value = SUMMARY; break;
		case 8	: value = START_DATE; break;
		case 9	: value = END_DATE; break;
		case 7	: value = "task_choice_sort_value(TASK.type_id,7,TASK.status_id)"; break;
		case 29	: value = ASSIGNED_AT; break;
		case 5	:
		case 32	: value = "task_ref_field_value(" + ID + "," + layoutLabelId + ")"; break;
		case 10	: value = ESTIMATED_HOURS; break;
		case 11	: value = SPENT_HOURS; break;
		case 6	: value = "UPPER(SUBMITTER.name)"; break;
		case 4	: value = SUBMITTED_AT; break;
		case 75	: value = MODIFIED_BY; break;
		// Items never modified sort by their submission time, because the CASE falls back to
		// SUBMITTED_AT when MODIFIED_AT is null.
		case 74	: value = "CASE WHEN " + MODIFIED_AT + " IS NULL THEN " + SUBMITTED_AT + " ELSE " + MODIFIED_AT + " END"; break;
		case 72	: value = "UPPER(" + PROJECT_NAME + ")"; break;
		case 76	: value = PARENT_ID; break;
		case 73	: value = "UPPER(" + TRACKER_KEY_NAME + ")"; break;
		case 81	: value = CLOSED_AT; break;
		}
		return value;
	}

	public static Criterion getFlagsCriterion(TrackerItemDto.Flag flag, boolean isset) {
		// A null flag passes a null set, which tests the whole flags column instead of specific
		// bits.
		return getFlagsCriterion(flag != null ? EnumSet.of(flag) : null, isset, true);
	}

	
	/**
	 * With flags encoding to bits b, all=true gives "check_bits(TASK.flags, b) = b" when isset and
	 * "= 0" otherwise. all=false gives "> 0" (any bit set) or "= 0" (no bit set).
	 */
	public static Criterion getFlagsCriterion(Set<TrackerItemDto.Flag> flags, boolean isset, boolean all) {
		final StringBuilder buf = new StringBuilder(32);
		if (flags != null) {
			final int bits = TrackerItemFlagHandler.encode(flags);
			buf.append("check_bits(").append(FLAGS).append(", ").append(bits).append(")");
			if (all) {
				buf.append(" = ").append(isset ? bits : 0);
			} else {
				buf.append(isset ? " > 0" : " = 0");
			}
		} else {
			buf.append(FLAGS).append(isset ? " > 0" : " = 0");
		}
		
		return new Criterion(buf.toString());
	}
	
	
	/**
	 * Fields with no static sort mapping can still be sorted if they are user references, user
	 * defined or choice fields.
	 */
	public static boolean canSortInDatabase(TrackerLayoutLabelDto field) {
		if (field == null || field.getId() == null) {
			return false;
		}
		
		return getSqlOrderByName(field.getId().intValue()) != null || field.isUserReferenceField() || 
			field.isUserDefined() || field.isChoiceField();
	}
	
	public static String getSqlOrderByName(TrackerLayoutLabelDto field) {
		String value = null;
		if (field == null || field.getId() == null) {
			return null;
		}
		// A static mapping for the ID takes priority over any function chosen by the field's kind.
		if ((value = getSqlOrderByName(field.getId().intValue())) != null) {
			return value;
		}
		String function = null;
		if (field.isUserDefined()) {
			// Input types 1 and 2 sort through the numeric value function. Every other input type
			// uses the custom field value function.
			switch (field.getInputType()) {
			case 1 :
			case 2 :
				function = "task_numeric_field_value";
				break;
			default : 
				function = "task_custom_field_value";
				break;
			}
		} else if (field.isUserReferenceField() || field.isDynamicChoice()) {
			function = "task_ref_field_value";
		} else if (field.isChoiceField()) {
			function = "task_choice_field_value";
		}
		if (function != null) {
			// The extra 13 characters cover the two parentheses, the comma, and up to ten digits
			// of the field ID.
			final StringBuilder buf = new StringBuilder(function.length() + ID.length() + 13);
			buf.append(function).append("(").append(ID).append(",").append(field.getId()).append(")");
			value = buf.toString();
		}
		// Stays null when the field is neither user defined, a user reference, a dynamic choice
		// nor a choice field.
		return value;
	}


}
