/*
 * Resolves the hasUpstreamReference CbQL keyword into an SQL condition built by
 * CbQLTrackerItemReferencesCriterion with the HAS_OUTGOING reference type. resolve accepts only EQ
 * with a boolean value and passes that flag straight to the criterion. getTrackerField describes
 * the keyword as a field that can only be filtered on, labelled with the outgoing-reference key.
 * Projection and group-value resolution throw UnsupportedOperationException.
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
 * This class resolves the hasUpstreamReference keyword
 */
@Component
public class CbQLTrackerItemHasUpstreamReferenceTrackerField extends CbQLAbstractResolver {

    /**
     * Used both as the field name and as the CbQL attribute name set on the field description.
     */
    private static final String HAS_UPSTREAM_REFERENCE = "hasUpstreamReference";

    @Override
    protected Integer getFieldId() {
    	return CbQLTrackerLayoutLabelDto.CbQLExtraField.HAS_UPSTREAM_REFERENCE.getId();
    }

    @Override
    protected String getFieldName() {
        return HAS_UPSTREAM_REFERENCE;
    }

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
    	
        // Any operator other than EQ is rejected before the value is read.
        if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)) {
        	throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        boolean eq;
		// Boolean.valueOf never throws, so only an empty list, where get(0) fails, reaches the
		// catch. "false", "no" or any other text gives eq = false.
		try {
			eq = Boolean.valueOf(cbQLValue.get(0));
		} catch (Exception e) {
        	throw new WrongFieldValueException(cbQLVariable, cbQLValue.toString());
		}

        // The upstream keyword is answered with the outgoing reference type; the last argument is
        // false here, where the suspected-link resolver passes true.
        CbQLTrackerItemReferencesCriterion crit = new CbQLTrackerItemReferencesCriterion(cbQLVariable,
        		eq, CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_OUTGOING, queryContext, false);

        return new CbQLCriterion(crit.getExpression());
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

		// No tracker id is passed, and the label key is the outgoing-reference one, matching the
		// reference type used in resolve.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(null, queryContext, getFieldId(), "tracker.field.hasOutgoingReference.label");
		
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(HAS_UPSTREAM_REFERENCE); 
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(4));
		ret.setCustomField(Boolean.FALSE);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		ret.setGroupByAble(Boolean.FALSE);
		ret.setOrderByAble(Boolean.FALSE);

		return ret;
	}
}
