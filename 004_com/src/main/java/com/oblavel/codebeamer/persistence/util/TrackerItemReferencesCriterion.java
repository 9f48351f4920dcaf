package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds an EXISTS or NOT EXISTS subquery over object_reference, correlated to the outer query
 * through TrackerItemRestrictions.ID, so the outer query must expose the TASK alias.
 */
public class TrackerItemReferencesCriterion extends Criterion {

	/**
	 * Initialize with expressions.
	 * 
	 * @param exists if false, prefixes the expression with a "NOT " string
	 * @param refFieldId reference field to filter on
	 * @param typeIds expected types of referred tracker items
	 * @param flags {@link com.oblavel.codebeamer.controller.TrackerItemFlagsOption#FLAGS}
	 * @param timeFilter {@link com.oblavel.codebeamer.controller.TrackerItemFilterOption}
	 */
	public TrackerItemReferencesCriterion(boolean exists, Integer refFieldId, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		super(getExpression(exists, refFieldId, typeIds, flags, timeFilter));
	}

	/**
	 * Initialize with expressions.
	 * 
	 * @param exists if false, prefixes the expression with a "NOT " string
	 * @param refFieldsInTrackers map: field ID as the key; optional collection of tracker IDs as the value
	 * @param typeIds expected types of referred tracker items
	 * @param flags {@link com.oblavel.codebeamer.controller.TrackerItemFlagsOption#FLAGS}
	 * @param timeFilter {@link com.oblavel.codebeamer.controller.TrackerItemFilterOption}
	 */
	public TrackerItemReferencesCriterion(boolean exists, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		super(getExpression(exists, refFieldsInTrackers, typeIds, flags, timeFilter));
	}

	/**
	 * Initialize with expressions.
	 * 
	 * @param exists if false, prefixes the expression with a "NOT " string
	 * @param refFieldId reference field to filter on
	 * @param refFieldsInTrackers map: field ID as the key; optional collection of tracker IDs as the value
	 * @param typeIds expected types of referred tracker items
	 * @param flags {@link com.oblavel.codebeamer.controller.TrackerItemFlagsOption#FLAGS}
	 * @param timeFilter {@link com.oblavel.codebeamer.controller.TrackerItemFilterOption}
	 */
	public TrackerItemReferencesCriterion(boolean exists, Integer refFieldId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		// A non-null refFieldId wins, and refFieldsInTrackers is then ignored entirely.
		super(refFieldId != null ?
				getExpression(exists, refFieldId, typeIds, flags, timeFilter) :
				getExpression(exists, refFieldsInTrackers, typeIds, flags, timeFilter));
	}
	
	/**
	 * Initialize with DTO expressions.
	 * 
	 * @param exists if false, prefixes the expression with a "NOT " string
	 * @param trackerId Tracker ID to search the reference field by its name
	 * @param filter DTO.
	 */
	public TrackerItemReferencesCriterion(boolean exists, Integer trackerId, TrackerItemReferenceFilterDto filter) {
		super(getExpression(exists, trackerId, filter));
	}

	/**
	 * Initialize with JSON DTO expressions.
	 * 
	 * @param exists if false, prefixes the expression with a "NOT " string
	 * @param trackerId Tracker ID to search the reference field by its name
	 * @param filter JSON DTO.
	 */
	public TrackerItemReferencesCriterion(boolean exists, Integer trackerId, String filter) {
		// The string is parsed into a DTO here, before any expression is built.
		this(exists, trackerId, new TrackerItemReferenceFilterDto(filter));
	}

	
	/**
	 * Returns null when filter is null, or when it has no ID and either trackerId or the name is
	 * missing. Flags that are unknown to FLAGS_BY_ID become null, so no flag condition is added.
	 */
	public static String getExpression(boolean exists, Integer trackerId, TrackerItemReferenceFilterDto filter) {
		if (filter != null) {
			final TrackerItemFlagsOption flags = filter.getFlags() != null ?
				TrackerItemFlagsOption.FLAGS_BY_ID.get(filter.getFlags()) : null;

			final int timeFilter = filter.getFilter() != null ? filter.getFilter().intValue() : 0;
			
			// An explicit field ID takes priority over the field name.
			if (filter.getId() != null) {			// filter by ID
				return getExpression(exists, filter.getId(), filter.getTypeIds(), flags, timeFilter);
			} else if ((trackerId != null) && filter.getName() != null) {	// filter by name
				// The name lookup may yield null. The map overload still returns a subquery in
				// that case, restricted only by the NOT IN field list.
				final Map<Integer, List<Integer>> refFieldsInTrackers = TrackerLayoutDaoImpl.getInstance().findReferencingFields(trackerId).get(filter.getName());
				return getExpression(exists, refFieldsInTrackers, filter.getTypeIds(), flags, timeFilter);			
			}
		}
		return null;
	}

	/**
	 * Matches items whose reference field points to a referred item (REF.from_id is the outer
	 * item). Returns an empty string, not null, when refFieldId is null, even if exists is false.
	 */
	public static String getExpression(boolean exists, Integer refFieldId, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		final StringBuilder buf = new StringBuilder(256);
		if (refFieldId != null) {
			if (!exists) buf.append("NOT ");
			buf.append("EXISTS (SELECT 1 FROM object_reference REF");
			// The MySQL index hint names the index on the "from" side, because this query filters
			// by from_id.
			if (DatabaseProviderFactory.isMySqlProvider()) {
				buf.append(" USE INDEX (object_reference_from)");
			}
			// The flag, time and type helpers append to the join condition or add joins, so they
			// must come after this join and before the WHERE clause.
			buf.append(" INNER JOIN task RFR ON RFR.id = REF.to_id");
			addFlags(buf, flags);
			addTimeFilter(buf, timeFilter);
			addTypes(buf, typeIds);
			buf.append(" WHERE REF.from_type_id = 9 AND REF.from_id = ").append(TrackerItemRestrictions.ID);
			buf.append(" AND REF.field_id = ").append(refFieldId);
			buf.append(" AND REF.to_type_id = 9");
			buf.append(")");
		}
		return buf.toString();
	}

	/**
	 * The reverse direction: matches items referred to by another item's field (REF.to_id is the
	 * outer item). RFR here is the referring item, joined on from_id.
	 */
	public static String getExpression(boolean exists, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<Integer> typeIds, TrackerItemFlagsOption flags, int timeFilter) {
		final StringBuilder buf = new StringBuilder(256);
		if (!exists) buf.append("NOT ");
		buf.append("EXISTS (SELECT 1 FROM object_reference REF");
		if (DatabaseProviderFactory.isMySqlProvider()) {
			// The hint names the "to" side index, matching the to_id filter.
			buf.append(" USE INDEX (object_reference_to)");
		}
		buf.append(" INNER JOIN task RFR ON RFR.id = REF.from_id");
		addFlags(buf, flags);
		addTimeFilter(buf, timeFilter);
		// Adds per-field tracker restrictions to the join condition, before WHERE. The keys are
		// listed again in the IN clause below.
		addRefFieldsInTrackers(buf, refFieldsInTrackers);
		addTypes(buf, typeIds);
		buf.append(" WHERE REF.to_type_id = 9 AND REF.to_id = ").append(TrackerItemRestrictions.ID);
		buf.append(" AND REF.field_id");
		// With no fields given, every reference field counts except the excluded IDs.
		if (refFieldsInTrackers != null && refFieldsInTrackers.size() > 0) {
			buf.append(" IN (");
			// Example: keys {5, 7} produce "IN (5, 7)". A null key would be appended as the text
			// null.
			for (Iterator<Integer> it = refFieldsInTrackers.keySet().iterator(); it.hasNext();) {
				buf.append(it.next());
				if (it.hasNext()) {
					buf.append(", ");
				}
			}
			buf.append(")");
		} else {
			buf.append(" NOT IN (80, 99)");
		}
		buf.append(" AND REF.from_type_id = 9");
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Excluded flags must all be clear. Included flags need all of their bits set when isAll() is
	 * true, otherwise at least one. For example, includes encoding to 6 gives "= 6" or "> 0".
	 */
	public static void addFlags(StringBuilder buf, TrackerItemFlagsOption flags) {
		if (flags != null) {
			// Appended as a join condition, so the caller must have opened the RFR join.
			buf.append(" AND check_bits(RFR.flags, ").append(TrackerItemFlagHandler.encode(flags.getExcludes())).append(") = 0");
			if (flags.getIncludes() != null && flags.getIncludes().size() > 0) {
				final int check = TrackerItemFlagHandler.encode(flags.getIncludes());
				buf.append(" AND check_bits(RFR.flags, ").append(check).append(") ");
				if (flags.isAll()) {
					buf.append("= ").append(check);
				} else {
					buf.append("> 0");
				}
			}
		}
	}
	
	/**
	 * Values of 0 or less, and unknown values, add nothing. The dates come from a single
	 * TrackerItemDeadlines instance, so all the bounds share the same "now".
	 */
	public static void addTimeFilter(StringBuilder buf, int timeFilter) {
		if (timeFilter > 0) {
			final DatabaseProvider database = DatabaseProviderFactory.getProvider();
			final TrackerItemDeadlines deadlines = new TrackerItemDeadlines(null);
			switch(timeFilter) {
			case 1:	// overdue
				buf.append(" AND check_bits(RFR.flags, 17) = 0 AND RFR.close_date < ").append(database.databaseString(deadlines.now));
				break;
			// The missing break is deliberate: case 2 adds a lower bound and then reuses case 3's
			// upper bound.
			case 2:	// due today: falls through to add the upper bound
				buf.append(" AND RFR.close_date >= ").append(database.databaseString(deadlines.today));
			case 3:	// due before tomorrow
				buf.append(" AND RFR.close_date < ").append(database.databaseString(deadlines.tomorrow));
				break;
			case 4:	// due tomorrow
				buf.append(" AND RFR.close_date >= ").append(database.databaseString(deadlines.tomorrow));
				buf.append(" AND RFR.close_date < ").append(database.databaseString(deadlines.endOfTomorrow));
				break;
			// The missing break is deliberate: case 5 adds the today lower bound and then reuses
			// case 6's upper bound.
			case 5:	// due from today within 7 days: falls through to add the upper bound
				buf.append(" AND RFR.close_date >= ").append(database.databaseString(deadlines.today));
			case 6:	// due within 7 days
				buf.append(" AND RFR.close_date < ").append(database.databaseString(deadlines.in7days));
				break;
			case 7:	// due this month
				buf.append(" AND RFR.close_date >= ").append(database.databaseString(deadlines.thisMonthBegin));
				buf.append(" AND RFR.close_date < ").append(database.databaseString(deadlines.thisMonthEnd));
				break;
			case 8:	// over budget
				buf.append(" AND RFR.spent_hours > RFR.estimated_hours");
				break;
			case 9:	// behind schedule
				buf.append(" AND check_bits(RFR.flags, 17) = 0 AND (RFR.spent_hours = 0.0 OR RFR.spent_hours IS NULL) AND RFR.start_date < ").append(database.databaseString(deadlines.now));
				break;
			}
		}
	}
	

	/**
	 * Emits "AND ((field = a AND RFR.type_id IN (...)) OR (field = b))". Nothing is added unless
	 * at least one entry has both a non-null key and a non-null tracker list.
	 */
	public static void addRefFieldsInTrackers(StringBuilder buf, Map<Integer, List<Integer>> refFieldsInTrackers) {
		if (refFieldsInTrackers != null && refFieldsInTrackers.size() > 0) {
			boolean defined = false;
			for (Map.Entry<Integer, List<Integer>> refField: refFieldsInTrackers.entrySet()) {
				if ((refField.getKey() != null) && (refField.getValue() != null)) {
					defined = true;
				}
			}
			
			if (defined) {
				buf.append(" AND ((");
	
				// Once that check passes, every entry is emitted, including entries whose tracker
				// list is null or empty, which then match on field ID alone.
				for (Iterator<Map.Entry<Integer, List<Integer>>> it = refFieldsInTrackers
						.entrySet().iterator(); it.hasNext();) {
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
	
					// The separator is written only between groups, so the parentheses stay
					// balanced: the opening "((" and the closing "))" wrap every group.
					if (it.hasNext()) {
						buf.append(") OR (");
					}
				}
				buf.append("))");
			}
		}
	}

	/**
	 * An inner join, so referred items whose tracker type desc_id is not in typeIds are excluded.
	 * A null or empty collection applies no type restriction.
	 */
	public static void addTypes(StringBuilder buf, Collection<Integer> typeIds) {
		if (typeIds != null && typeIds.size() > 0) {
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
