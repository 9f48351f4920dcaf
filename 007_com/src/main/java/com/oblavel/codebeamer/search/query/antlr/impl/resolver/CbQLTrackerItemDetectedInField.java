/*
 * Builds the SQL criterion for the detectedIn query field by taking the expression of a
 * TrackerItemReferencesCriterion, cutting it at its last closing parenthesis and appending a
 * restriction that RFR.id be among the ids of release items whose summary matches one of the given
 * names. resolve drives the flow: it reads the user from the QueryContext, asks
 * releaseReleaseNames for the release ids through the inherited trackerItemDao, and wraps the
 * assembled text in a CbQLCriterion. Projection and group value resolution throw
 * UnsupportedOperationException. getTrackerField delegates to the injected customFieldResolver.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemReferencesCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class CbQLTrackerItemDetectedInField extends CbQLAbstractResolver {

    /**
     * Returned by getFieldName; getFieldId returns null, so the field is known to callers by this
     * name alone.
     */
    private static final String DETECTED_IN = "detectedIn";

    @Autowired
    CbQLTrackerItemCustomFieldResolver customFieldResolver;

    @Override
    protected Integer getFieldId() {
        return null;
    }

    @Override
    protected String getFieldName() {
        return DETECTED_IN;
    }

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable,
            String cbQLOperator, List<String> cbQLValue) {
        // The user taken from the context is used only for the release lookup in
        // releaseReleaseNames.
        UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);

        // reuse the reference criterion and append a restriction on the matching release ids
        TrackerItemReferencesCriterion crit = new TrackerItemReferencesCriterion(
                CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator), null, "1000|103|0|0");
        // The criterion above gets true only when the operator equals the EQ operator's CbQL form,
        // and false for any other operator; its expression text is taken here so it can be
        // extended.
        String expression = crit.getExpression();
        // Cutting from the last ')' reopens the final group so the release restriction lands
        // inside it, and the builder below appends the closing ')' again. If the expression has no
        // ')', lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        expression = expression.substring(0, expression.lastIndexOf(")"));
        // An empty release list yields "IN (NULL)", so a name list that matches no release
        // matches no reference.
        List<Integer> releaseIds = releaseReleaseNames(user, cbQLValue);
        // Example: release ids 4 and 7 give '... AND RFR.id  IN (4,7))', where the first ')'
        // closes the IN list and the second closes the reopened group.
        StringBuilder sb = new StringBuilder(expression).append(" AND RFR.id ").append(" IN (")
                .append(releaseIds.isEmpty() ? "NULL" : StringUtils.join(releaseIds, ",")).append("))");
        return new CbQLCriterion(sb.toString());
    }

    /**
     * Returns the ids of items in release-type trackers whose summary equals one of the given
     * names, in the order the DAO returns them. An empty name list returns an empty list without
     * querying.
     */
    private List<Integer> releaseReleaseNames(UserDto user, List<String> releaseNames) {
        if (releaseNames.isEmpty()) {
            return new ArrayList<>();
        }
        // 1st create a criteria object for narrowing the query conditions: 1st search for
        // Releases trackers
        Criterion releaseTypeCrit = new Criterion("TRACKER.desc_id = " + TrackerTypeDto.RELEASE.getId());
        // 2nd create Task-name in Criterion
        StringBuilder sb = new StringBuilder(" TASK.summary IN (");
        // Each name is escaped by CbQLStringUtil.dbEscapeLiteral and quoted, with commas only
        // between entries, so names A and B give " TASK.summary IN ('A','B')".
        for (int i = 0; i < releaseNames.size(); i++) {
            sb.append("'").append(CbQLStringUtil.dbEscapeLiteral(releaseNames.get(i))).append("'");
            if (i < releaseNames.size() - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        Criterion summaryCrit = new Criterion(sb.toString());

        // Both criteria go into one Criteria object that is handed to trackerItemDao together with
        // the user.
        Criteria criteria = new Criteria(releaseTypeCrit, summaryCrit);
        List<TrackerItemDto> releases = trackerItemDao.findByCriteria(user, criteria);
        List<Integer> ret = new ArrayList<>(releases.size());
        for (TrackerItemDto currentRelease : releases) {
            ret.add(currentRelease.getId());
        }
        return ret;
    }

    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        // Projection is not offered for this field, so any caller gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper,
            Serializable value) {
        throw new UnsupportedOperationException();
    }

    /**
     * The given cbQLVariable and fieldId are ignored. A variable '<trackerId>.customList[0]' and
     * the id of choice field 0 are built instead, so tracker 12 is looked up as
     * '12.customList[0]'.
     */
    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable,
            Integer fieldId, QueryContext queryContext) {
        // the first choice field is taken as the detected in field
        return customFieldResolver.getTrackerField(projectId, trackerId, trackerId + "." + "customList[0]",
                TrackerLayoutLabelDto.getChoiceFieldId(0), queryContext);
    }

}
