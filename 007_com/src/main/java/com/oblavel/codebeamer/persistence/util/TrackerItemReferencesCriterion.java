package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instructs an evaluation or processing to see if a tracker item has/has not any references of interest.
 *
 */
public class TrackerItemReferencesCriterion extends Criterion {

	/**
	 * Create the tracker item reference criterion
	 * @param exists true if we are interested in the existence of references
	 * @param refFieldId the field the references must belong to
	 * @param typeIds the tracker id collection the reference field must belong to
	 * @param flags the object flags that the referencing tracker items must fulfill completely
	 * @param timeFilter the time filter
	 */
	public TrackerItemReferencesCriterion(boolean exists, Integer refFieldId, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		super(getExpression(exists, refFieldId, typeIds, flags, timeFilter));
	}

	/**
	 * Create the tracker item reference criterion
	 * @param exists true if we are interested in the existence of references
	 * @param refFieldsInTrackers the reference field - tracker id list mapping
	 * @param typeIds the tracker id collection the reference field must belong to
	 * @param flags the object flags that the referencing tracker items must fulfill completely
	 * @param timeFilter the time filter
	 */
	public TrackerItemReferencesCriterion(boolean exists, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		super(getExpression(exists, refFieldsInTrackers, typeIds, flags, timeFilter));
	}

	/**
	 * Create the tracker item reference criterion
	 * @param exists true if we are interested in the existence of references
	 * @param refFieldId the field the references must belong to
	 * @param refFieldsInTrackers the reference field - tracker id list mapping
	 * @param typeIds the tracker id collection the reference field must belong to
	 * @param flags the object flags that the referencing tracker items must fulfill completely
	 * @param timeFilter the time filter
	 */
	public TrackerItemReferencesCriterion(boolean exists, Integer refFieldId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		super(refFieldId != null ?
				getExpression(exists, refFieldId, typeIds, flags, timeFilter) :
				getExpression(exists, refFieldsInTrackers, typeIds, flags, timeFilter));
	}

	/**
	 * Create the criterion based on a reference filter
	 * @param exists or not exists referential test
	 * @param trackerId the tracker for the filter name
	 * @param filter the filter
	 */
	public TrackerItemReferencesCriterion(boolean exists, Integer trackerId, TrackerItemReferenceFilterDto filter) {
		super(getExpression(exists, trackerId, filter));
	}

	/**
	 * Create the criterion based on a reference filter
	 * @param exists or not exists referential test
	 * @param trackerId the tracker for the filter name
	 * @param filter the filter encoded from
	 * @see TrackerItemReferenceFilterDto#TrackerItemReferenceFilterDto(String)
	 */
	public TrackerItemReferencesCriterion(boolean exists, Integer trackerId, String filter) {
		this(exists, trackerId, new TrackerItemReferenceFilterDto(filter));
	}

	/**
	 * Get the expression for the filter
	 * @param exists or not exists referential test
	 * @param trackerId the tracker for the filter name
	 * @param filter the filter
	 * @return the SQL code snippet or null
	 */
	public static String getExpression(boolean exists, Integer trackerId, TrackerItemReferenceFilterDto filter) {
		if (filter != null) {
			// Flags and time filter are optional; an unknown flags id maps to null, which adds no
			// flag condition.
			TrackerItemFlagsOption flags = filter.getFlags() != null ? TrackerItemFlagsOption.FLAGS_BY_ID.get(filter.getFlags()) : null;
			int timeFilter = filter.getFilter() != null ? filter.getFilter() : 0;

			if (filter.getId() != null) { // by reference field id
				return getExpression(exists, filter.getId(), filter.getTypeIds(), flags, timeFilter);
			} else if (trackerId != null && filter.getName() != null) {
				if (filter.getName().equals("Parent")) { // special case parent has a hardcoded field id !
					// Parent and template links are stored as columns on the item, not as
					// reference rows, so they use the foreign key form with fixed field ids 76 and
					// 82.
					return getFKExpression(exists, 76, filter.getTypeIds(), flags, timeFilter);
				} else if (filter.getName().equals("Template")) { // special case template has a hardcoded field id !
					return getFKExpression(exists, 82, filter.getTypeIds(), flags, timeFilter);
				} else { // reference field id (all tracker instances) grouped by tracker from filter name
					// The referencing fields are looked up by the filter name; if there are none,
					// the map is null and the broader field_id NOT IN form is used.
					Map<Integer, List<Integer>> refFieldsInTrackers = TrackerLayoutDaoImpl.getInstance().findReferencingFields(trackerId).get(filter.getName());
					return getExpression(exists, refFieldsInTrackers, filter.getTypeIds(), flags, timeFilter);
				}
			}
		}
		// Returns null when nothing applies, while the field id variant returns an empty string
		// for a null field id; callers must handle both.
		return null;
	}

	/**
	 * Get the expression for the filter
	 * @param exists should the filter consider existence or non-existence of parameterized references
	 * @param refFieldId the field the references must belong to
	 * @param typeIds the tracker id collection the reference field must belong to
	 * @param flags the object flags that the referencing tracker items must fulfill completely
	 * @param timeFilter the time filter
	 * @return the criterion expression for filtering
	 */
	public static String getExpression(boolean exists, Integer refFieldId, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		String result = "";
		if (refFieldId != null) {
			StringBuilder buf = new StringBuilder(256);
			if (TrackerLayoutLabelDto.isForeignKey(refFieldId)) {
				String fldName = TrackerItemRestrictions.getSqlColumnName(refFieldId);
				// For exists: "(col IS NOT NULL AND EXISTS (...))"; for not exists: "(col IS NULL
				// OR NOT EXISTS (...))", so a dangling or filtered-out target counts as no
				// reference.
				buf.append("(").append(fldName).append(" IS ").append(exists ? "NOT " : "").append("NULL");
				buf.append(exists ? " AND " : " OR ");
				if (!exists) {
					buf.append("NOT ");
				}
				buf.append("EXISTS (SELECT 1 FROM task RFR");
				addTypes(buf, typeIds);
				// RFR is the referenced item whose id is held in the current item's column.
				buf.append(" WHERE RFR.id = ").append(fldName);
				addFlags(buf, flags);
				addTimeFilter(buf, timeFilter);
				buf.append("))");
			} else {
				if (!exists) {
					buf.append("NOT ");
				}
				buf.append("EXISTS (SELECT 1 FROM object_reference REF");
        		if (DatabaseProviderFactory.isMySqlProvider()) {
        			// MySQL: force the index on the referencing side
        			buf.append(" USE INDEX (object_reference_from)");
        		}
        		addReferenceNotDeletedCriteria(buf);
				// RFR here is the target of the outgoing reference; the flag and time conditions
				// are appended to this ON clause before any type join.
				buf.append(" INNER JOIN task RFR ON RFR.id = REF.to_id");
				addFlags(buf, flags);
				addTimeFilter(buf, timeFilter);
				addTypes(buf, typeIds);
				// Type id 9 on both ends restricts the match to item-to-item references from the
				// current TASK row.
				buf.append(" WHERE REF.from_type_id = 9 AND REF.from_id = TASK.id AND REF.field_id = ").append(refFieldId);
				buf.append(" AND REF.to_type_id = 9");
				buf.append(")");
			}
			result = buf.toString();
		}
		return result;
	}

	/**
	 * Add a check for deleted objects
	 * @param buf the SQL statement
	 */
	private static void addReferenceNotDeletedCriteria(StringBuilder buf) {
		buf.append(" INNER JOIN object OA ON OA.id = REF.assoc_id AND OA.deleted = 0 ");
	}

	/**
	 * Get the expression for the filter
	 * @param exists should the filter consider existence or non-existence of parameterized references
	 * @param refFieldId the field the references must belong to
	 * @param typeIds the tracker id collection the reference field must belong to
	 * @param flags the object flags that the referencing tracker items must fulfill completely
	 * @param timeFilter the time filter
	 * @return the criterion expression for filtering
	 */
	public static String getFKExpression(boolean exists, int refFieldId, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		StringBuilder buf = new StringBuilder(256);
		if (!exists) {
			buf.append("NOT ");
		}
		buf.append("EXISTS (SELECT 1 FROM task RFR");
		addTypes(buf, typeIds);
		// The column is rewritten to the RFR alias so the subquery finds items pointing at TASK,
		// i.e. its children or derived items rather than its parent.
		buf.append(" WHERE ").append(TrackerItemRestrictions.getSqlColumnName(refFieldId).replace("TASK.", "RFR.")).append(" = TASK.id");
		if (refFieldId == 76) { // parent
			// Children must be in the same tracker as the parent for this test to count them.
			buf.append(" AND RFR.type_id = TASK.type_id");
		}
		addFlags(buf, flags);
		addTimeFilter(buf, timeFilter);
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Get the expression for the reference field and tracker mapping
	 * @param exists should the filter consider existence or non-existence of parameterized references
	 * @param refFieldsInTrackers the reference field - tracker id list mapping
	 * @param typeIds the tracker id collection the reference field must belong to
	 * @param flags the object flags that the referencing tracker items must fulfill completely
	 * @param timeFilter the time filter
	 * @return the criterion expression for filtering
	 */
	public static String getExpression(boolean exists, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		StringBuilder buf = new StringBuilder(256);
		if (!exists) {
			buf.append("NOT ");
		}
		buf.append("EXISTS (SELECT 1 FROM object_reference REF");
		if (DatabaseProviderFactory.isMySqlProvider()) {
			// MySQL: force the index on the referenced side
			buf.append(" USE INDEX (object_reference_to)");
		}
		addReferenceNotDeletedCriteria(buf);
		// Reverse direction: RFR is the item that refers to the current TASK.
		buf.append(" INNER JOIN task RFR ON RFR.id = REF.from_id");
		addFlags(buf, flags);
		addTimeFilter(buf, timeFilter);
		// The field and tracker conditions join the ON clause and must follow the flag and time
		// filters, which start with AND.
		addRefFieldsInTrackers(buf, refFieldsInTrackers);
		addTypes(buf, typeIds);
		buf.append(" WHERE REF.to_type_id = 9 AND REF.to_id = TASK.id AND REF.field_id");
		if (refFieldsInTrackers != null && refFieldsInTrackers.size() > 0) {
			buf.append(" IN (");
			for (Iterator<Integer> it = refFieldsInTrackers.keySet().iterator(); it.hasNext();) {
				buf.append(it.next());
				if (it.hasNext()) {
					buf.append(", ");
				}
			}
			buf.append(")");
		} else {
			// Without known fields any reference field counts except ids 80 and 99.
			buf.append(" NOT IN (80, 99)");
		}
		buf.append(" AND REF.from_type_id = 9");
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Inject the flags related where clause part into the statement
	 * @param buf the statement
	 * @param flags the flags
	 */
	public static void addFlags(StringBuilder buf, TrackerItemFlagsOption flags) {
		if (flags != null) {
			DatabaseProvider database = DatabaseProviderFactory.getProvider();
			int check = TrackerItemFlagHandler.encodeFlags(flags.getExcludes());
			// Any excluded flag bit set on RFR rejects the row; an empty exclude set encodes to
			// zero and so matches everything.
			buf.append(" AND ").append(database.getCheckBitsClause("RFR.flags", check)).append(" = 0");
			if (flags.getIncludes() != null && flags.getIncludes().size() > 0) {
				// With isAll every included bit must be set, otherwise at least one suffices.
				buf.append(" AND ").append(database.getCheckBitsClause("RFR.flags", check = TrackerItemFlagHandler.encodeFlags(flags.getIncludes())));
				if (flags.isAll()) {
					buf.append(" = ").append(check);
				} else {
					buf.append(" > 0");
				}
			}
		}
	}

	/**
	 * Add time filter SQL clause
	 * 
	 * @param buf
	 *            the query SB
	 * @param timeFilter
	 *            the time filter
	 */
	public static void addTimeFilter(StringBuilder buf, int timeFilter) {
		if (timeFilter > 0) {

			DatabaseProvider database = DatabaseProviderFactory.getProvider();
			// Deadline boundaries are computed once here from the current time.
			TrackerItemDeadlines deadlines = new TrackerItemDeadlines(null);

			switch (timeFilter) {
			case 1: // overdue
				// Flag mask 17 is checked to be zero before comparing to now; case 9 uses the same
				// mask.
				buf.append(" AND ").append(database.getCheckBitsClause("RFR.flags", 17)).append(" = 0 AND RFR.close_date < ").append(database.databaseString(deadlines.now));
				break;

			case 7: // this month
				buf.append(" AND RFR.close_date >= ").append(database.databaseString(deadlines.thisMonthBegin));
				buf.append(" AND RFR.close_date < ").append(database.databaseString(deadlines.thisMonthEnd));
				break;

			case 2: // due today
				// Falls through so "today" becomes the range [today, tomorrow), whereas case 3
				// alone keeps only the upper bound.
				buf.append(" AND RFR.close_date >= ").append(database.databaseString(deadlines.today));
				//$FALL-THROUGH$
			case 3: // due until tomorrow
				buf.append(" AND RFR.close_date < ").append(database.databaseString(deadlines.tomorrow));
				break;

			case 4: // due tomorrow only
				buf.append(" AND RFR.close_date >= ").append(database.databaseString(deadlines.tomorrow));
				buf.append(" AND RFR.close_date < ").append(database.databaseString(deadlines.endOfTomorrow));
				break;

			case 5: // due from today within the next 7 days
				// Falls through so case 5 becomes [today, in 7 days) and case 6 alone includes
				// everything before that, overdue ones too.
				buf.append(" AND RFR.close_date >= ").append(database.databaseString(deadlines.today));

				//$FALL-THROUGH$
			case 6: // due within the next 7 days
				buf.append(" AND RFR.close_date < ").append(database.databaseString(deadlines.in7days));
				break;

			case 8: // over estimate
				buf.append(" AND RFR.spent_ms > RFR.estimated_ms");
				break;

			case 9: // should be in progress
				buf.append(" AND ").append(database.getCheckBitsClause("RFR.flags",
						17)).append(" = 0")
						.append(" AND (RFR.spent_ms IS NULL OR RFR.spent_ms = 0)").append(" AND RFR.start_date < ")
						.append(database.databaseString(deadlines.now));
				break;
			}
		}
	}

	/**
	 * Inject the reference field and reference filed tracker holding id mapping into the statement
	 * @param buf the statement
	 * @param refFieldsInTrackers the reference field - tracker id list mapping
	 */
	public static void addRefFieldsInTrackers(StringBuilder buf, Map<Integer, List<Integer>> refFieldsInTrackers) {
		if (refFieldsInTrackers != null && refFieldsInTrackers.size() > 0) {
			boolean defined = false;
			for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
				// The clause is written only if at least one entry has both a field and a tracker
				// list, but then every entry is emitted, including ones whose tracker list is
				// null.
				if (refField.getKey() != null && refField.getValue() != null) {
					defined = true;
					break;
				}
			}
			if (defined) {
				buf.append(" AND ((");
				for (Iterator<Map.Entry<Integer, List<Integer>>> it = refFieldsInTrackers.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Integer, List<Integer>> refFieldInTrackers = it.next();
					buf.append(" REF.field_id = ").append(refFieldInTrackers.getKey());
					List<Integer> trackerIds = refFieldInTrackers.getValue();
					if (trackerIds != null && trackerIds.size() > 0) {
						buf.append(" AND RFR.type_id IN (");
						for (Iterator<Integer> id = trackerIds.iterator(); id.hasNext();) {
							buf.append(id.next());
							if (id.hasNext()) {
								buf.append(", ");
							}
						}
						buf.append(")");
					}
					if (it.hasNext()) {
						// Produces " AND (( REF.field_id = 5 AND RFR.type_id IN (1, 2)) OR (
						// REF.field_id = 6))" for two entries.
						buf.append(") OR (");
					}
				}
				buf.append("))");
			}
		}
	}

	/**
	 * Inject the type joining into the statement
	 * @param buf the statement
	 * @param typeIds the tracker id collection the reference field must belong to
	 */
	public static void addTypes(StringBuilder buf, Collection<Integer> typeIds) {
		if (typeIds != null && typeIds.size() > 0) {
			// Filters by the tracker's desc_id, not by the tracker id itself; an empty collection
			// adds no join and no restriction.
			buf.append(" INNER JOIN task_type RTR ON RTR.id = RFR.type_id AND RTR.desc_id IN (");
			for (Iterator<Integer> id = typeIds.iterator(); id.hasNext();) {
				buf.append(id.next());
				if (id.hasNext()) {
					buf.append(", ");
				}
			}
			buf.append(")");
		}
	}
}
