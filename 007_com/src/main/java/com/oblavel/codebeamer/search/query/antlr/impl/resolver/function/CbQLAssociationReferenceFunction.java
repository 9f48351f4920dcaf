/*
 * Builds a SQL criterion for four reference functions, each selecting TASK rows by their links to
 * items of a given tracker. The parameters are a tracker id, an optional NOT, and one or more
 * TrackerItemDto.Flag names combined into a bitmask. The criterion pairs a NOT EXISTS over links
 * whose item fails the flag test with an EXISTS that requires at least one link of that kind. The
 * enum chooses which end of object_reference is TASK and whether field_id must be zero. resolvable
 * reports which function names this class handles.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver.function;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLFunctionResolver;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.MissingFunctionParameterException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFunctionParameterValueException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongTrackerNameException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generic reference filter
 */
@Component
public class CbQLAssociationReferenceFunction implements CbQLFunctionResolver {

	/**
	 * FROM variants join the linked item on from_id and require TASK to be the target, and TO
	 * variants do the opposite. ASSOCIATION variants require field_id = 0 and REFERENCE variants
	 * require field_id != 0.
	 */
	enum ReferenceType {
		ASSOCIATION_FROM_TRACKER("associationFromTracker"),
		ASSOCIATION_TO_TRACKER("associationToTracker"),
		REFERENCE_FROM_TRACKER("referenceFromTracker"),
		REFERENCE_TO_TRACKER("referenceToTracker");

		private String filter;

		ReferenceType(String filter) {
			this.filter = filter;
		}

		/**
		 * Case-insensitive lookup by filter text, so "ASSOCIATIONFROMTRACKER" matches
		 * ASSOCIATION_FROM_TRACKER; an unknown name returns null.
		 */
		public static ReferenceType safeValueOf(String type) {
			for(ReferenceType referenceType : values()) {
				if(referenceType.filter.equalsIgnoreCase(type)) {
					return referenceType;
				}
			}
			return null;
		}
	}

	@Autowired
	private TrackerManager trackerManager;

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, CbQLFunctionDto cbQLFunctionDto) {
		UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
		// The function name picks the reference type, whose filter text is used in every error
		// message below.
		ReferenceType referenceType = ReferenceType.safeValueOf(cbQLFunctionDto.getFunctionName());

		List<String> params = cbQLFunctionDto.getParameters();
		if (params == null || params.isEmpty()) {
			throw new WrongFunctionParameterValueException(referenceType.filter, "null");
		}
		// Copied so that the removals below do not change the list held by the function dto.
		params = new ArrayList<>(params);

		// The first parameter must be an integer tracker id. Text like "abc" fails here, and an id
		// that findById does not return for the query user fails at the lookup.
		Integer trackerId = Common.tryToCreateInteger(params.get(0));
		if (trackerId == null) {
			throw new WrongFunctionParameterValueException(referenceType.filter, params.get(0));
		}

		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			throw new WrongTrackerNameException(trackerId.toString());
		}
		params.remove(0);

		// An optional second token NOT, in any case, inverts the flag test; params of just [12,
		// NOT] are rejected because no flag name would follow.
		boolean not = !params.isEmpty() && params.get(0).equalsIgnoreCase("NOT");
		if (not && params.size() == 1) {
			//Only "NOT" was given, no meaning
			throw new WrongFunctionParameterValueException(referenceType.filter, params.get(0));
		}
		if (not) {
			params.remove(0);
		}
		if (params.isEmpty()) {
			throw new MissingFunctionParameterException(referenceType.filter, "meanings");
		}

		// Each remaining token must equal a Flag name ignoring case and is combined into one mask
		// through flag.set; any unmatched token aborts with a parameter error.
		int bitmask = 0;
		for (String param : params) {
			boolean found = false;
			for (TrackerItemDto.Flag flag : TrackerItemDto.Flag.values()) {
				if (flag.name().equalsIgnoreCase(param)) {
					bitmask = flag.set(bitmask);
					found = true;
					break;
				}
			}
			if (!found) {
				throw new WrongFunctionParameterValueException(referenceType.filter, param);
			}
		}

		StringBuilder sb = new StringBuilder();

		// First part: without NOT, the inner join keeps linked items where check_bits gives 0, and
		// with NOT those where it gives non-zero. Requiring that none exist leaves only links
		// passing the test. COALESCE treats null flags as 0.
		sb.append(" NOT EXISTS (SELECT 1 FROM object_reference REF");
		sb.append(" INNER JOIN object OA ON OA.id = REF.assoc_id AND OA.deleted = 0 ");
		if (ReferenceType.ASSOCIATION_FROM_TRACKER.equals(referenceType) || ReferenceType.REFERENCE_FROM_TRACKER.equals(referenceType)) {
			sb.append(" INNER JOIN task RFR ON RFR.id = REF.from_id AND REF.from_type_id = 9 ");
		} else {
			sb.append(" INNER JOIN task RFR ON RFR.id = REF.to_id AND REF.to_type_id = 9 ");
		}
		sb.append(" AND RFR.type_id = ").append(trackerId);
		sb.append(" AND (check_bits(COALESCE(RFR.flags, 0), ").append(bitmask).append(") ");
		if (not) {
			sb.append(" != 0");
		} else {
			sb.append(" = 0");
		}
		sb.append(")");
		sb.append(" WHERE ");
		if (ReferenceType.ASSOCIATION_FROM_TRACKER.equals(referenceType) || ReferenceType.REFERENCE_FROM_TRACKER.equals(referenceType)) {
			sb.append(" REF.to_type_id = 9 AND ");
			sb.append(" REF.to_id = TASK.id ");
		} else {
			sb.append(" REF.from_type_id = 9 AND ");
			sb.append(" REF.from_id = TASK.id ");
		}
		sb.append(" AND REF.field_id ");
		if (ReferenceType.ASSOCIATION_FROM_TRACKER.equals(referenceType) || ReferenceType.ASSOCIATION_TO_TRACKER.equals(referenceType)) {
			sb.append(" = 0 ");
		} else {
			sb.append(" != 0 ");
		}
		sb.append(")");

		sb.append(" AND ");

		// Second part: at least one link of this kind to the tracker must exist, so a TASK with no
		// such links is not selected even though the NOT EXISTS above holds for it.
		sb.append(" EXISTS (SELECT 1 FROM object_reference REF");
		sb.append(" INNER JOIN object OA ON OA.id = REF.assoc_id AND OA.deleted = 0 ");
		if (ReferenceType.ASSOCIATION_FROM_TRACKER.equals(referenceType) || ReferenceType.REFERENCE_FROM_TRACKER.equals(referenceType)) {
			sb.append(" INNER JOIN task RFR ON RFR.id = REF.from_id AND REF.from_type_id = 9 ");
		} else {
			sb.append(" INNER JOIN task RFR ON RFR.id = REF.to_id AND REF.to_type_id = 9 ");
		}
		sb.append(" AND RFR.type_id = ").append(trackerId);
		sb.append(" WHERE ");
		if (ReferenceType.ASSOCIATION_FROM_TRACKER.equals(referenceType) || ReferenceType.REFERENCE_FROM_TRACKER.equals(referenceType)) {
			sb.append(" REF.to_type_id = 9 AND ");
			sb.append(" REF.to_id = TASK.id ");
		} else {
			sb.append(" REF.from_type_id = 9 AND ");
			sb.append(" REF.from_id = TASK.id ");
		}
		sb.append(" AND REF.field_id ");
		if (ReferenceType.ASSOCIATION_FROM_TRACKER.equals(referenceType) || ReferenceType.ASSOCIATION_TO_TRACKER.equals(referenceType)) {
			sb.append(" = 0 ");
		} else {
			sb.append(" != 0 ");
		}
		sb.append(")");

		return new CbQLCriterion(sb.toString());
	}

	@Override
	public boolean resolvable(QueryContext queryContext, CbQLFunctionDto cbQLFunctionDto) {
		// Handles exactly the four names in ReferenceType, compared ignoring case.
		return ReferenceType.safeValueOf(cbQLFunctionDto.getFunctionName()) != null;
	}

}
