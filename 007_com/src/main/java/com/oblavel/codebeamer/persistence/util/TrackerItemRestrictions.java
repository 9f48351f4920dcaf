/*
 * Maps tracker item fields to SQL column names and ORDER BY expressions, and builds flag criteria
 * for item queries. The constants are table-qualified columns on TASK, TRACKER, PROJECT and
 * SUBMITTER. The two int lookups turn a layout label id into a plain column or a sort expression,
 * and return null for ids they do not handle. The field-based overloads fall back to per-field SQL
 * functions for custom, reference and choice fields when the id lookup returns null. Flag criteria
 * encode a set of flags to an int and test TASK.flags against it, using the database provider's
 * clause when one is available.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;

import java.util.EnumSet;
import java.util.Set;

/**
 * Static items and methods related to {@link com.oblavel.codebeamer.persistence.dto.TrackerItemDto}s
 */
public class TrackerItemRestrictions extends Restrictions {
	
	public static final String ID = "TASK.id";
	public static final String PARENT_ID = "TASK.parent_id";
	public static final String PROJECT_ID = "TRACKER.proj_id";
	public static final String PROJECT_NAME = "PROJECT.name";
	public static final String TRACKER_ID = "TASK.type_id";
	public static final String TRACKER_TYPE_ID = "TRACKER.desc_id";
	public static final String TRACKER_PREFIX = "TRACKER.prefix";
	public static final String TEMPLATE_ID = "TASK.template_id";
	public static final String STATUS_ID = "TASK.status_id";
	public static final String PRIORITY = "TASK.priority";
	public static final String SUBMITTED_AT = "TASK.submitted_at";
	public static final String SUBMITTER_ID = "TASK.submitted_by";
	/**
	 * Upper-casing makes ordering by submitter independent of letter case. getSqlOrderByName uses
	 * it for id 6, while getSqlColumnName returns the raw submitter id column.
	 */
	public static final String SUBMITTER_NAME = "UPPER(SUBMITTER.name)";
	public static final String MODIFIED_AT = "TASK.modified_at";
	public static final String MODIFIED_BY = "TASK.modified_by";
	public static final String ASSIGNED_AT = "TASK.assigned_at";
	public static final String SUMMARY = "TASK.summary";
	public static final String DESCRIPTION = "TASK.details";
	public static final String DESC_FORMAT = "TASK.ishtml";
	public static final String START_DATE = "TASK.start_date";
	public static final String END_DATE = "TASK.close_date";
	public static final String STORY_POINTS = "TASK.points";
	public static final String ESTIMATED_MILLIS = "TASK.estimated_ms";
	public static final String SPENT_MILLIS = "TASK.spent_ms";
	public static final String CLOSED_AT = "TASK.closed_at";
	public static final String FLAGS = "TASK.flags";
	
	/**
	 * Yields the SQL text CONCAT(TRACKER.prefix, TASK.id), which joins the tracker prefix and the
	 * item id into one value.
	 */
	public static final String KEY_AND_ID = "CONCAT(" + TRACKER_PREFIX + ", "+ ID + ")"; 

	/**
	 * Returns the raw column for a layout label id, or null for any id without a case, such as 5
	 * or 13. Ids 7 and 2 return their stored columns rather than a sort expression.
	 */
	public static String getSqlColumnName(int layoutLabelId) {
		String value = null;

		switch (layoutLabelId) {
		case 0:
			value = ID;
			break;
		case 72:
			value = PROJECT_ID;
			break;
		case 76:
			value = PARENT_ID;
			break;
		case 80:
			value = DESCRIPTION;
			break;
		case 1:
			value = TRACKER_ID;
			break;
		case 73:
			value = TRACKER_PREFIX;
			break;
		case 7:
			value = STATUS_ID;
			break;
		case 3:
			value = SUMMARY;
			break;
		case 2:
			value = PRIORITY;
			break;
		case 6:
			value = SUBMITTER_ID;
			break;
		case 75:
			value = MODIFIED_BY;
			break;
		case 4:
			value = SUBMITTED_AT;
			break;
		case 74:
			value = MODIFIED_AT;
			break;
		case 81:
			value = CLOSED_AT;
			break;
		case 82:
			value = TEMPLATE_ID;
			break;
		case 8:
			value = START_DATE;
			break;
		case 9:
			value = END_DATE;
			break;
		case 29:
			value = ASSIGNED_AT;
			break;
		case 10:
			value = ESTIMATED_MILLIS;
			break;
		case 11:
			value = SPENT_MILLIS;
			break;
		case 19:
			value = STORY_POINTS;
			break;
		case 84:
			value = DESC_FORMAT;
			break;
		case 85:
			value = FLAGS;
			break;
		}
		return value;
	}

	/**
	 * Returns an ORDER BY expression for a layout label id, or null when the id has no case. Some
	 * ids sort by derived values: 72 sorts by the upper-cased project name, and 6 sorts by the
	 * submitter name. Ids 7, 2, 5, 32, 13, 14 and 15 call database functions that receive the
	 * label id, so id 7 yields task_choice_sort_value(TASK.type_id,7,TASK.status_id).
	 */
	public static String getSqlOrderByName(int layoutLabelId) {
		String value = null;

		switch (layoutLabelId) {
		case 0:
			value = ID;
			break;
		case 1:
			value = TRACKER_ID;
			break;
		case 7:
			value = "task_choice_sort_value(" + TRACKER_ID + ","
					+ layoutLabelId + "," + STATUS_ID + ")";
			break;
		case 2:
			value = "task_choice_sort_value(" + TRACKER_ID + ","
					+ layoutLabelId + "," + PRIORITY + ")";
			break;
		case 3:
			value = SUMMARY;
			break;
		case 72:
			value = "UPPER(" + PROJECT_NAME + ")";
			break;
		case 73:
			value = TRACKER_PREFIX;
			break;
		case 6:
			value = SUBMITTER_NAME;
			break;
		case 5:
		case 32:
			value = "task_ref_field_value(" + ID + "," + layoutLabelId + ")";
			break;
		case 4:
			value = SUBMITTED_AT;
			break;
		case 8:
			value = START_DATE;
			break;
		case 9:
			value = END_DATE;
			break;
		case 29:
			value = ASSIGNED_AT;
			break;
		case 10:
			value = ESTIMATED_MILLIS;
			break;
		case 11:
			value = SPENT_MILLIS;
			break;
		case 19:
			value = STORY_POINTS;
			break;
		case 81:
			value = CLOSED_AT;
			break;
		case 76:
			value = PARENT_ID;
			break;
		case 75:
			value = MODIFIED_BY;
			break;
		case 74:
			// Items that were never modified have a null modified_at, so they sort by their
			// submission time instead.
			value = "CASE WHEN " + MODIFIED_AT + " IS NULL THEN " + SUBMITTED_AT + " ELSE " + MODIFIED_AT + " END";
			break;
		case 13:
			value = "task_choice_field_value(" + ID + ", " + layoutLabelId + ")";
			break;
		case 14:
			value = "task_choice_field_value(" + ID + ", " + layoutLabelId + ")";
			break;
		case 15:
			value = "task_choice_field_value(" + ID + ", " + layoutLabelId + ")";
			break;
		}
		return value;
	}
	
	/**
	 * Returns a criterion to select item with given flag set/clear. When {@code flag} is null, will
	 * add criterion to match any item that has any flag set.
	 * @param flag The flag.
	 * @param isset If {@code true}, match items where {@code flag} is/any flag is set, if {@code false} do the opposite.
	 */
	public static Criterion getFlagsCriterion(TrackerItemDto.Flag flag, boolean isset) {
		// A single flag becomes a one-element set with all=true. A null flag becomes a null set,
		// which makes the criterion test TASK.flags > 0 or = 0.
		return getFlagsCriterion(flag != null ? EnumSet.of(flag) : null, isset, true);
	}
	
	/**
	 * Returns a criterion to select item with given flag(s) set or not set. 
	 * @param flags The flags.
	 * @param isset If {@code true}, match items where {@code flags} are set, otherwise match items where {@code flags} are not set. When {@code flags} is null, may also be false, in which case will add criterion to match only items that have no flags set.
	 * @param all If {@code true}, all {@code flags} should be set, otherwise any of them.
	 */
	public static Criterion getFlagsCriterion(Set<TrackerItemDto.Flag> flags, boolean isset, boolean all) {
		// Takes the provider from DatabaseProviderFactory, so the bit check uses that database's
		// clause whenever the factory returns a provider.
		return getFlagsCriterion(DatabaseProviderFactory.getProvider(), flags, isset, all);
	}
	
	/**
	 * With flags and all=true, the bit check is compared to the encoded bits when isset is true
	 * and to 0 when it is false. With all=false, the check result is only tested for > 0 or = 0.
	 * For example, flags encoding to B with isset and all both true give the provider's check
	 * clause for TASK.flags and B, followed by " = B".
	 */
	public static Criterion getFlagsCriterion(DatabaseProvider database, Set<TrackerItemDto.Flag> flags, boolean isset, boolean all) {
		StringBuilder buf = new StringBuilder(32);
		if (flags != null) {
			int bits = TrackerItemFlagHandler.encodeFlags(flags);
			if (database != null) {
				buf.append(database.getCheckBitsClause(FLAGS, bits));
			} else {
				// fallback, better to use DatabaseProvider
				buf.append("check_bits(").append(FLAGS).append(", ").append(bits).append(")");
			}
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
	 * Returns false for a null field or id. Otherwise it is true when the id has a fixed order
	 * expression, or when the field is a user reference, user-defined or choice field.
	 */
	public static boolean canSortInDatabase(TrackerLayoutLabelDto field) {
		boolean result = false;
		if (field != null && field.getId() != null) {
			result = getSqlOrderByName(field.getId().intValue()) != null
					|| field.isUserReferenceField()
					|| field.isUserDefined()
					|| field.isChoiceField();
		}
		return result;
	}
	
	/**
	 * Tries the fixed id mapping first; only when that yields null does it pick a function by
	 * field kind and build function(TASK.id,fieldId). User-defined fields with input type 1 or 2
	 * use the numeric function. Returns null when no branch applies.
	 */
	public static String getSqlOrderByName(TrackerLayoutLabelDto field) {
		String value = null;
		if (field != null && field.getId() != null) {
			value = getSqlOrderByName(field.getId().intValue());
			if (value == null) {
				String function = null;
				if (field.isUserDefined()) {
					switch (field.getInputType()) {
					// numeric input types
					case 1:
					case 2:
						function = "task_numeric_field_value";
						break;
					default:
						function = "task_custom_field_value";
					}
				} else if (field.isUserReferenceField() || field.isDynamicChoice()) {
					function = "task_ref_field_value";
				} else if (field.isChoiceField()) {
					function = "task_choice_field_value";
				}
				if (function != null) {
					// The capacity only sizes the buffer: 13 spare characters leave room for the
					// parentheses, the comma and the id digits, and the builder grows if it needs
					// more.
					StringBuilder buf = new StringBuilder(function.length() + ID.length() + 13);
					buf.append(function)
						.append("(")
						.append(ID)
						.append(",")
						.append(field.getId())
						.append(")");
					value = buf.toString();
				}
			}
		}
		return value;
	}
	
}
