/*
 * Resolves outgoing-reference query fields: the generic referenceToId and referenceToName fields,
 * and the named reference fields listed in SpecialReferenceFilter. A special field is matched by
 * its prefix plus ID or NAME, or by the bare prefix for names. resolvable decides whether a
 * variable or field id belongs here, and resolve then builds a criterion for =, !=, IS NULL or IS
 * NOT NULL; the null checks use a hand-built EXISTS subquery and work only for special fields.
 * Only special fields support projection, grouping and ordering, through a join to the referenced
 * item and the task_ref_field_value SQL functions. getTrackerField describes either a special
 * field or the generic reference field.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLPredefinedComparator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLTrackerItemReferencesCriterion;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This resolver handles these fields: referenceToId and referenceToName from Outgoing reference table
 *
 */
@Component
public class CbQLTrackerItemReferenceToField extends CbQLAbstractResolver {

	/**
	 * Matched by customResolve ignoring case on equality, or as a name suffix.
	 */
	private static final String REFERENCE_TO_ID = "referenceToId";
	private static final String REFERENCE_TO_NAME = "referenceToName";

	/**
	 * Constant names are appended to special prefixes, so "teamId" or "TEAMID" selects the id
	 * form.
	 */
	public enum FilterType {
		ID,
		NAME
	}

	/**
	 * Each constant ties a reference field id to the prefix used in CbQL variable names and to the
	 * message key of its label.
	 */
	enum SpecialReferenceFilter {
		Subject (17, "subject", "tracker.field.Upstream Reference.label"),
		Team(21, "team", "tracker.field.Team.label"),
		Release(31, "release", "tracker.field.Release.label"),
		Platform(16, "platform", "tracker.field.Platform.label");

		private String prefix;
		private Integer fieldId;
		private String messageKey;

		private SpecialReferenceFilter(Integer fieldId, String prefix, String messageKey) {
			this.fieldId = fieldId;
			this.prefix = prefix;
			this.messageKey = messageKey;
		}

		public Integer getFieldId() {
			return fieldId;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getMessageKey() {
			return messageKey;
		}

		/**
		 * Returns the first constant whose prefix plus type name equals field ignoring case; for
		 * NAME the bare prefix also matches. So "release" and "releaseName" give Release for NAME,
		 * while "releaseId" needs ID. Returns null when nothing matches.
		 */
		public static SpecialReferenceFilter getSpecialReferenceFilter(String field, FilterType type) {
			SpecialReferenceFilter ret = null;

			for (SpecialReferenceFilter specialReferenceFilter : SpecialReferenceFilter.values()) {
				if ((specialReferenceFilter.getPrefix() + type.name()).equalsIgnoreCase(field)
						|| (type == FilterType.NAME && specialReferenceFilter.getPrefix().equalsIgnoreCase(field))) {
					ret = specialReferenceFilter;
					break;
				}

			}

			return ret;
		}

		/**
		 * Linear search by reference field id, returning null when no constant has it.
		 */
		public static SpecialReferenceFilter findById(int fieldId) {
			SpecialReferenceFilter ret = null;

			for (SpecialReferenceFilter specialReferenceFilter : SpecialReferenceFilter.values()) {
				if (specialReferenceFilter.fieldId == fieldId) {
					ret = specialReferenceFilter;
					break;
				}

			}

			return ret;
		}
	};

	@Override
	protected String getFieldName() {
		return REFERENCE_TO_ID + REFERENCE_TO_NAME; // special, concatenation of two fields to avoid confusion (as in version there is
		// versionId and versionName)
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		if (   !CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {

			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		// eq is true for = and IS NOT NULL; the EXISTS branch below uses its own flag.
		boolean eq = CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator);
		CbQLTrackerItemReferencesCriterion.ReferenceType referenceType = null;
		SpecialReferenceFilter specFilter = null;

		// Id forms are tried before name forms: the generic referenceToId first, then a special id
		// variable such as "teamId". specFilter stays null for the generic field.
		if (customResolve(REFERENCE_TO_ID, queryContext, cbQLVariable)) {
			referenceType = CbQLTrackerItemReferencesCriterion.ReferenceType.OUTGOING_ITEM_ID;
		} else if ((specFilter = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, FilterType.ID)) != null) {
			referenceType = CbQLTrackerItemReferencesCriterion.ReferenceType.OUTGOING_ITEM_ID;
		}

		// Name forms are tried only when no id form matched; the else-if above has already reset
		// specFilter to null in that case.
		if (referenceType == null) {
			if (customResolve(REFERENCE_TO_NAME, queryContext, cbQLVariable)) {
				referenceType = CbQLTrackerItemReferencesCriterion.ReferenceType.OUTGOING_ITEM_NAME;
			} else if ((specFilter = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, FilterType.NAME)) != null) {
				referenceType = CbQLTrackerItemReferencesCriterion.ReferenceType.OUTGOING_ITEM_NAME;
			}
		}

		CbQLCriterion ret = null;
		if (!CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {
			// For = and !=, the values go to the reference criterion with the special field id, or
			// with null for the generic fields.
			Criterion crit = new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq, referenceType, cbQLValue, specFilter == null ? null
					: specFilter.getFieldId(), queryContext);
			ret = new CbQLCriterion(crit.getExpression());
			// Trackers are narrowed only for a positive id match, with id validation on and at
			// least one value.
			if (eq
					&& CbQLTrackerItemReferencesCriterion.ReferenceType.OUTGOING_ITEM_ID.equals(referenceType)
					&& referenceType.isIdValidation()
					&& (cbQLValue != null) && !cbQLValue.isEmpty()) {
				List<Integer> targetIds = new ArrayList<Integer>(cbQLValue.size());
				// Values that do not parse as integers are skipped here, though they stay in the
				// criterion built above.
				for (String currentValue : cbQLValue) {
					Integer currentInteger = Common.tryToCreateInteger(currentValue);
					if (currentInteger != null) {
						targetIds.add(currentInteger);
					}
				}
				// Only Release narrows the used trackers. The trackers referred to by the target
				// items are fetched once per key and kept in the user's EntityCache, and their ids
				// become the criterion's used tracker ids.
				if (SpecialReferenceFilter.Release.equals(specFilter)) {
					List<TrackerDto> targetTrackers = null;
					EntityCache entityCache = EntityCache.getInstance((UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER));
					String key = generateTargetTrackerKey(specFilter, targetIds);
					if (!entityCache.hasResource(key)) {
						targetTrackers = trackerDao.findReferredTrackersByItemIds((UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER), specFilter.getFieldId(), targetIds);
						entityCache.addResource(key, targetTrackers);
					} else {
						targetTrackers = (List<TrackerDto>) entityCache.getResource(key);
					}
					ret.setUsedTrackerIds(PersistenceUtils.grabIdSet(new Collection[]{targetTrackers}));
				}
			}
		} else {
			// IS NULL and IS NOT NULL apply only to special fields; the generic referenceTo fields
			// throw here.
			if (specFilter == null) {
				throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
			}
			// not is true for IS NOT NULL, so IS NULL gets NOT EXISTS.
			boolean not = CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator);
			StringBuilder sb = new StringBuilder(" ");

			if (!not) {
				sb.append(" NOT ");
			}
			sb.append(" EXISTS(");
			sb.append("SELECT ");
			// Index hints on object_reference_from are added only for Oracle, as a hint comment,
			// and for MySQL, as USE INDEX; other providers get plain SQL.
			if (DatabaseProviderFactory.isOracleProvider()) {
				sb.append(" /*+INDEX(spr object_reference_from)*/ ");
			}
			sb.append(" 1 FROM object_reference spr ");

			if (DatabaseProviderFactory.isMySqlProvider()) {
				sb.append(" USE INDEX(object_reference_from) ");
			}

			// The subquery needs the outer query to alias the item table as TASK. It looks for a
			// reference from that row with the special field id, a non-deleted association object,
			// and a target task whose flags give check_bits(flags, 1) = 0; both ends must have
			// type id 9.
			sb.append(" INNER JOIN object spo ON spr.assoc_id = spo.id AND spo.deleted = 0 ");
			sb.append(" INNER JOIN task TARGETT ON TARGETT.id = spr.to_id AND spr.to_type_id = 9 AND check_bits(TARGETT.flags, 1) = 0 ");
			sb.append(" WHERE spr.from_id = TASK.id AND spr.from_type_id = 9 AND spr.field_id = ");
			sb.append(specFilter.getFieldId());
			sb.append(")");

			Criterion criterion = new Criterion(sb.toString());

			ret = new CbQLCriterion(criterion.getExpression());
		}

		return ret;
	}

	/**
	 * Joins the prefix, the field id (or "null-" without a filter) and the comma-joined ids. For
	 * example, Release with ids [5, 7] gives "cbql-target_tracker-315,7".
	 */
	private String generateTargetTrackerKey(SpecialReferenceFilter specFilter, List<Integer> targetIds) {
		StringBuilder sb = new StringBuilder("cbql-target_tracker-");

		sb.append(specFilter != null ? specFilter.getFieldId() : "null-").append(StringUtils.join(targetIds, ","));

		return sb.toString();
	}

	/**
	 * True for the generic fields, or for any variable that matches a special filter in its id or
	 * name form.
	 */
	@Override
	public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
		// can be name or id: referenceToId, referenceToName plus the special reference fields
		boolean result = customResolve(REFERENCE_TO_ID, queryContext, cbQLVariable);

		if (!result) {
			result = customResolve(REFERENCE_TO_NAME, queryContext, cbQLVariable);
		}

		result = result
				//special reference fields, e.g. the Upstream Reference aka Subject
				|| (SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, FilterType.ID) != null)
				|| (SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, FilterType.NAME) != null);

		return result;
	}

	/**
	 * True when the field id belongs to any special filter or equals the REFERENCE_TO extra field
	 * id.
	 */
	@Override
	public boolean resolvable(QueryContext queryContext, Integer fieldId) {
		boolean result = false;
		for (SpecialReferenceFilter specialReferenceFilter : SpecialReferenceFilter.values()) {
			if (specialReferenceFilter.getFieldId().equals(fieldId)) {
				result = true;
				break;
			}
		}
		if (!result) {
			result = Integer.valueOf(CbQLTrackerLayoutLabelDto.CbQLExtraField.REFERENCE_TO.getId()).equals(fieldId);
		}

		return result;
	}

	@Override
	protected Integer getFieldId() {
		return null; //we don't filter by field id
	}

	/**
	 * True when the variable equals field ignoring case, or ends with field exactly or in lower
	 * case. So "a.referencetoid" matches, but "a.REFERENCETOID" does not.
	 */
	private boolean customResolve(String field, QueryContext queryContext, String cbQLVariable) {
		boolean result = false;
		if (cbQLVariable != null
				&& (cbQLVariable.equalsIgnoreCase(field) || cbQLVariable.endsWith(field) || cbQLVariable.endsWith((field.toLowerCase())))) {
			//project.referenceToId
			result = true;
		}
		return result;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Only special fields can be projected, with the id form checked before the name form.
		SpecialReferenceFilter specFilter = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, FilterType.ID);
		FilterType filterType = FilterType.ID;
		if (specFilter == null) {
			filterType = FilterType.NAME;
			specFilter = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, FilterType.NAME);
		}
		if (specFilter == null) {
			throw new UnsupportedOperationException();
		}

		// Any non-blank grouping function is rejected, since only plain grouping by the referenced
		// item is supported.
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}

		// The join alias prefix is the upper-cased prefix plus an underscore, for example "TEAM_"
		// for Team.
		CbQLProjectionWrapper wrapper = CbQLTrackerItemReferencesCriterion.createJoinToProjection(EntityCache.TRACKER_ITEM_TYPE,
				specFilter.getPrefix().toUpperCase() + "_",
				specFilter.getFieldId());
		wrapper.setField(cbQLVariable);
		wrapper.setResolver(this);

		return wrapper;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {

		// The extracted text must parse as an integer item id, or Integer.valueOf throws
		// NumberFormatException.
		String id = getGroupValueFromResult(queryContext, wrapper, value);

		return resolveTrackerItemGroupValue(queryContext, (UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER), Integer.valueOf(id));
	}

	@Override
	protected String getGroupValueFromResult(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// Keeps the trimmed text after the last hyphen, so "x-42" gives "42"; with no hyphen,
		// lastIndexOf returns -1 and the whole trimmed string is kept.
		return value.toString().substring(value.toString().lastIndexOf("-") + 1).trim();
	}

	@Override
	public Order resolveOrderByAlias(CbQLProjectionWrapper groupByWrapper, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// The name form is checked before the id form; the result is the same constant either way.
		SpecialReferenceFilter field = SpecialReferenceFilter.getSpecialReferenceFilter(groupByWrapper.getField(), FilterType.NAME);

		if (field == null) {
			field = SpecialReferenceFilter.getSpecialReferenceFilter(groupByWrapper.getField(), FilterType.ID);
		}

		if (field != null) {
			// Before calling task_ref_field_value_to, Oracle keeps the alias text after its first
			// hyphen and MySQL keeps the text after its last hyphen. Other providers pass the
			// alias unchanged. The sort is ascending only when the direction is ASC.
			if (DatabaseProviderFactory.isOracleProvider()) {
				return new Order(
						DatabaseProviderFactory.getProvider().caseInsensitiveSort(
								"task_ref_field_value_to(TASK.id, " + field.getFieldId() + ", SUBSTR(" + groupByWrapper.getAlias() + ",INSTR("
										+ groupByWrapper.getAlias() + ",'-',1,1) + 1))"),
						CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
			} else if (DatabaseProviderFactory.isMySqlProvider()) {
				return new Order(
						DatabaseProviderFactory.getProvider().caseInsensitiveSort(
								"task_ref_field_value_to(TASK.id, " + field.getFieldId() + ", SUBSTRING_INDEX(" + groupByWrapper.getAlias() + ", '-', -1))"),
						CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
			}
			else {
				return new Order(
						DatabaseProviderFactory.getProvider()
								.caseInsensitiveSort("task_ref_field_value_to(TASK.id, " + field.getFieldId() + ", " + groupByWrapper.getAlias() + ")"),
						CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));

			}
		}

		// A null result means this resolver gives no ordering for the generic fields.
		return null;
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		SpecialReferenceFilter field = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, FilterType.NAME);

		if (field == null) {
			field = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, FilterType.ID);
		}

		if (field != null) {
			// Sorts case-insensitively on task_ref_field_value of the current TASK row for the
			// special field id.
			return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort("task_ref_field_value(TASK.id, " + field.fieldId + ")"),
					CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
		}
		return null;
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.TRACKER_ITEM;
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(final Integer projectId, final Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		CbQLTrackerLayoutLabelDto ret;
		SpecialReferenceFilter specFilter = null;
		FilterType filterType = FilterType.ID;
		if (StringUtils.isNotBlank(cbQLVariable)) {
			specFilter = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, filterType);
			if (specFilter == null) {
				filterType = FilterType.NAME;
				specFilter = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable, filterType);
			}
		} else if (fieldId != null) {
			specFilter = SpecialReferenceFilter.findById(fieldId);
		}

		if (specFilter != null) {
			TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, specFilter.getFieldId(), specFilter.getMessageKey());
			ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
			// Attribute names use the constant name, so Subject gives "SubjectID" and
			// "SubjectNAME", which getSpecialReferenceFilter matches ignoring case.
			ret.setCbQLIdAttributeName(specFilter + FilterType.ID.name());
			ret.setCbQLNameAttributeName(specFilter + FilterType.NAME.name());
			//only id works in orderby and groupby
			ret.setCbQLOrderByAttributeName(specFilter + FilterType.ID.name());
			ret.setCbQLGroupByAttributeName(specFilter + FilterType.ID.name());

			ret.setGroupByAble(true);
			ret.setOrderByAble(true);
		} else {
			TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, CbQLTrackerLayoutLabelDto.CbQLExtraField.REFERENCE_TO.getId(), "tracker.field.referenceTo.label");
			ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);

			ret.setCbQLIdAttributeName(REFERENCE_TO_ID);
			ret.setCbQLNameAttributeName(REFERENCE_TO_NAME);

			//disable them
			ret.setGroupByAble(false);
			ret.setOrderByAble(false);
		}
		// Input type 7 matches the fieldTypeMap key used just below.
		ret.setInputType(7);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);

		// Uses the looked-up layout field's id, because getFieldId in this resolver returns null.
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(ret.getId()));

		return ret;
	}

	@Override
	public CbQLPredefinedComparator getGroupPredefinedComparator(final CbQLProjectionWrapper cbQLVariable,
																 final QueryContext queryContext, final String groupAlias,
																 Set<CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER> specialOrderByFields) {
		CbQLPredefinedComparator resultComparator = null;
		SpecialReferenceFilter specFilter = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable.getField(), FilterType.ID);
		if (specFilter == null) {
			specFilter = SpecialReferenceFilter.getSpecialReferenceFilter(cbQLVariable.getField(), FilterType.NAME);
		}

		// The predefined order is looked up by the special field id as a string, and a comparator
		// is built only when that data is a Collection; otherwise the method returns null.
		Object predefinedOrderData = specFilter != null ? queryContext.getPredefinedOrder(String.valueOf(specFilter.getFieldId())) : null;

		if (predefinedOrderData != null && predefinedOrderData instanceof Collection) {
			// The rank comparator is attached only for Release grouping when RANK is among the
			// requested special order fields.
			boolean rankFilter = SpecialReferenceFilter.Release.equals(specFilter)
					&& specialOrderByFields.contains(CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER.RANK);
			resultComparator = getDefaultReferenceComparator(queryContext, cbQLVariable, groupAlias, (Collection) predefinedOrderData);
			if (rankFilter) {
				resultComparator.setSpecialComparator(CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER.RANK.getGroupPredefinedComparator(queryContext, groupAlias, specialOrderByFields));
			}
		}

		return resultComparator;
	}
}
