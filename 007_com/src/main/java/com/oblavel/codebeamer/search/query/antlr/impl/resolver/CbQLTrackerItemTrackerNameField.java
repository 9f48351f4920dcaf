/*
 * Resolves the CbQL field tracker.name, filtering work items by the name of their tracker and
 * grouping them by tracker. resolve builds an EXISTS subquery against the tracker object and the
 * revision recorded on it. getProjectionCriteria projects TRACKER.id, and resolveGroupValue turns
 * those ids back into trackers through the tracker DAO.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto.CbQLExtraField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemTrackerNameField extends CbQLAbstractResolver{

    /**
     * Serves as the CbQL attribute name and also as the order-by and group-by name in
     * getTrackerField.
     */
    private static final String TRACKER_NAME = "tracker.name";

    @Override
    protected Integer getFieldId() {
        return CbQLExtraField.TRACKER_NAME.getId();
    }

    @Override
    protected String getFieldName() {
        return TRACKER_NAME;
    }

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        // Only EQ and NOT_EQ are accepted, and both are compared exactly.
        if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        List<String> values = new ArrayList<>(cbQLValue.size());
        for (String currentValue : cbQLValue) {
            // Values are escaped and upper-cased so that comparing them against
            // UPPER(tno_rev.name) ignores case; "Bugs" and "BUGS" both match a tracker named bugs.
            values.add(CbQLStringUtil.dbEscapeLiteral(currentValue).toUpperCase());
        }

        boolean notEq = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator);
        StringBuilder sb = new StringBuilder();
        // NOT_EQ negates the whole subquery, so it keeps items whose tracker name matches none of
        // the values.
        if (notEq)
            sb.append(" NOT ");

        // Joining on tno.revision = tno_rev.revision limits the name check to the revision
        // recorded on the object row, not every stored revision.
        sb.append(" EXISTS ( SELECT 1 FROM object tno INNER JOIN object_revision tno_rev ON tno.id = tno_rev.object_id AND tno.revision = tno_rev.revision ");
        sb.append(" WHERE tno.id = TRACKER.id AND UPPER(tno_rev.name) IN ('").append(StringUtils.join(values, "' , '")).append("')");
        sb.append(" ) ");

        return new CbQLCriterion(sb.toString());
    }

    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        if (!StringUtils.isBlank(groupingFunction)) {
            throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
        }

        CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
        // Groups by tracker id rather than by name; resolveGroupValue turns each id back into a
        // tracker.
        wrapper.setProjection(new CbQLCriterion(" TRACKER.id "));
        return wrapper;
    }

    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
        // The value must be a tracker id as projected above. It is parsed with Integer.valueOf and
        // looked up for the current user.
        return trackerDao.findById((UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER), Integer.valueOf(value.toString()));
    }

    @Override
    public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        // Sorting uses TASK.type_id rather than the name. It is ascending only for ASC and
        // descending otherwise.
        return new Order("TASK.type_id", CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
    }

    @Override
    public CbQLFieldType getTypeOfValue() {
        return CbQLFieldType.TRACKER;
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
        // Passes null as the tracker id to the base lookup, then overrides the input type with the
        // tracker-name field's type.
        TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(null, queryContext, CbQLExtraField.TRACKER_NAME.getId(), "tracker.field.Tracker.label");
        trackerLayoutField.setInputType(CbQLExtraField.TRACKER_NAME.getType());

        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
        ret.setCbQLAttributeName(TRACKER_NAME);
        ret.setCbQLMeaningAttributeName(null);
        ret.setCbQLRoleAttributeName(null);
        ret.setCbQLOrderByAttributeName(TRACKER_NAME);
        ret.setCbQLGroupByAttributeName(TRACKER_NAME);
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
        ret.setCustomField(false);

        ret.setTrackerId(trackerId);
        ret.setProjectId(projectId);
        ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(CbQLExtraField.TRACKER_NAME.getId()));
        ret.setGroupByAble(true);
        ret.setOrderByAble(true);

        return ret;
    }
}
