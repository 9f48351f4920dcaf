/*
 * Resolves the suspected-link CbQL keywords (incoming, outgoing, downstream, upstream and the
 * combined hasSuspectedLink) by mapping each keyword to a SuspectedLinkType entry. resolvable
 * accepts a variable or field id only when such an entry exists. resolve and getTrackerField then
 * look the entry up again to get its reference type, field id, label and attribute name. The SQL
 * itself comes from CbQLTrackerItemReferencesCriterion, and the combined keyword joins the
 * downstream and upstream conditions into one expression. These fields can be filtered on but not
 * grouped, ordered or projected.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLTrackerItemReferencesCriterion;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This class looks for incoming outgoing or any suspected links depending the variable name
 */
@Component
public class CbQLTrackerItemHasSuspectedLink extends CbQLAbstractResolver {

	/**
	 * Links each CbQL keyword to the reference type used in the SQL, its extra-field id and its
	 * label key. Downstream uses the same reference type and label as incoming, and upstream uses
	 * the same ones as outgoing, so each pair differs only in keyword and field id.
	 */
	enum SuspectedLinkType {

		HAS_INCOMING_SUSPECTED_LINK(
				"hasIncomingSuspectedLink", CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_INCOMING_SUSPECTED, CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_INCOMING_SUSPECTED.getId(),
				"tracker.field.hasIncomingSuspectedLink.label"),
		HAS_OUTGOING_SUSPECTED_LINK(
				"hasOutgoingSuspectedLink", CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_OUTGOING_SUSPECTED, CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_OUTGOING_SUSPECTED.getId(),
				"tracker.field.hasOutgoingSuspectedLink.label"),
		HAS_DOWNSTREAM_SUSPECTED_LINK(
				"hasDownstreamSuspectedLink",
				CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_INCOMING_SUSPECTED,
				CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_DOWNSTREAM_SUSPECTED.getId(),
				"tracker.field.hasIncomingSuspectedLink.label"),
		HAS_UPSTREAM_SUSPECTED_LINK(
				"hasUpstreamSuspectedLink",
				CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_OUTGOING_SUSPECTED,
				CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_UPSTREAM_SUSPECTED.getId(),
				"tracker.field.hasOutgoingSuspectedLink.label"),
		HAS_SUSPECTED_LINK("hasSuspectedLink", CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_SUSPECTED, CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_SUSPECTED.getId(),
				"tracker.field.hasSuspectedLink.label");

		private String cbQLKey;
		private CbQLTrackerItemReferencesCriterion.ReferenceType referenceType;
		private Integer fieldId;
		private String label;

		SuspectedLinkType(String cbQLKey, CbQLTrackerItemReferencesCriterion.ReferenceType referenceType, Integer fieldId, String label) {
			this.cbQLKey = cbQLKey;
			this.referenceType = referenceType;
			this.fieldId = fieldId;
			this.label = label;
		}

		public String getCbQLKey() {
			return cbQLKey;
		}

		public CbQLTrackerItemReferencesCriterion.ReferenceType getReferenceType() {
			return referenceType;
		}

		public Integer getFieldId() {
			return fieldId;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Scans every entry in order and compares with case-sensitive equals; when no key matches,
		 * including for a null variable, it returns null rather than throwing.
		 */
		public static SuspectedLinkType safeValueOfByVariable(String cbQlVariable) {
			SuspectedLinkType result = null;
			for (SuspectedLinkType suspectedLinkType : values()) {
				if (suspectedLinkType.getCbQLKey().equals(cbQlVariable)) {
					result = suspectedLinkType;
					break;
				}
			}

			return result;
		}

		/**
		 * Scans the entries by field id in the same way; a null or unknown id yields null.
		 */
		public static SuspectedLinkType safeValueOfById(Integer fieldId) {
			SuspectedLinkType result = null;
			for (SuspectedLinkType suspectedLinkType : values()) {
				if (suspectedLinkType.getFieldId().equals(fieldId)) {
					result = suspectedLinkType;
					break;
				}
			}

			return result;
		}
	}


	@Override
	protected Integer getFieldId() {
		return CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_INCOMING_SUSPECTED.getId() + CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_OUTGOING_SUSPECTED.getId() +
				CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_DOWNSTREAM_SUSPECTED.getId() + CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_UPSTREAM_SUSPECTED.getId() +
				CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_SUSPECTED.getId();
	}

	@Override
	protected String getFieldName() {
		return "suspectedLink";
	}

	@Override
	public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
		// Lets this one resolver claim all five keywords, instead of a single fixed name.
		return SuspectedLinkType.safeValueOfByVariable(cbQLVariable) != null;
	}

	@Override
	public boolean resolvable(QueryContext queryContext, Integer fieldId) {
		return SuspectedLinkType.safeValueOfById(fieldId) != null;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Only the EQ operator is accepted, as with the other keyword resolvers.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		boolean eq;

		// Boolean.valueOf does not throw, so the catch handles an empty value list, whose get(0)
		// fails and is reported as "[]". Any value other than "true" in any letter case means
		// false.
		try {
			eq = Boolean.valueOf(cbQLValue.get(0));
		} catch (Exception e) {
			throw new WrongFieldValueException(cbQLVariable, cbQLValue.toString());
		}

		// For hasSuspectedLink = true the result is (downstream) OR (upstream). For false it is
		// (downstream) AND (upstream), and both sub-criteria are built with the same false flag.
		if (SuspectedLinkType.HAS_SUSPECTED_LINK.equals(SuspectedLinkType.safeValueOfByVariable(cbQLVariable))) {
			// combine the downstream and upstream suspected link conditions
			CbQLTrackerItemReferencesCriterion criterionIncoming = new CbQLTrackerItemReferencesCriterion(
					cbQLVariable, eq, SuspectedLinkType.HAS_DOWNSTREAM_SUSPECTED_LINK.getReferenceType(), queryContext, true
			);
			CbQLTrackerItemReferencesCriterion criterionOutgoing = new CbQLTrackerItemReferencesCriterion(
					cbQLVariable, eq, SuspectedLinkType.HAS_UPSTREAM_SUSPECTED_LINK.getReferenceType(), queryContext, true
			);

			// The outer and inner parentheses keep the OR or AND grouped, so the combined
			// condition stays one unit next to other conditions in the query.
			return new CbQLCriterion(
					" ( (" + criterionIncoming.getExpression() + ") " + (eq ? " OR " : " AND ") + " (" + criterionOutgoing.getExpression() + ") )"
			);

		} else {
			// This relies on the variable matching an entry, which resolvable checks; an unmatched
			// variable makes the lookup return null and the call fails here.
			CbQLTrackerItemReferencesCriterion crit = new CbQLTrackerItemReferencesCriterion(cbQLVariable, eq,
					SuspectedLinkType.safeValueOfByVariable(cbQLVariable).getReferenceType(), queryContext, true);

			return new CbQLCriterion(crit.getExpression());
		}
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		throw new UnsupportedOperationException();
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId,
			String cbQLVariable, Integer fieldId, QueryContext queryContext) {

		SuspectedLinkType suspectedLink;
		// A given field id takes priority over the variable name. If neither matches an entry, the
		// lookup is null and the next statement fails.
		if (fieldId != null) {
			suspectedLink = SuspectedLinkType.safeValueOfById(fieldId);
		} else {
			suspectedLink = SuspectedLinkType.safeValueOfByVariable(cbQLVariable);
		}

		// Null is passed as the tracker id, and the layout field is looked up with the entry's own
		// field id and label key.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(null, queryContext, suspectedLink.getFieldId(),
				suspectedLink.getLabel());

		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(suspectedLink.getCbQLKey());
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(4));
		ret.setCustomField(Boolean.FALSE);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		// Always false here, where the hasReview resolver checks referenceFieldIds instead.
		ret.setDedicatedReferenceField(false);
		ret.setGroupByAble(Boolean.FALSE);
		ret.setOrderByAble(Boolean.FALSE);

		return ret;
	}
}
