/*
 * Translates CbQL tag conditions (projectTag, trackerTag, trackerItemTag and the catch-all tag)
 * into SQL EXISTS subqueries over the label and object_label tables. It also supplies the join,
 * projection, group-value lookup and field metadata used when grouping or ordering by a tag. The
 * TagFilter enum ties each CbQL variable to its extra-field id and to the outer-query column whose
 * id is matched against object_label.object_id, and resolve, getFilterSql and setProjectionSql all
 * read that column. The catch-all tag has no column of its own, so resolve expands it into the
 * three concrete filters.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto.CbQLExtraField;
import com.oblavel.codebeamer.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemTagResolver extends CbQLAbstractResolver {

    /**
     * Maps each CbQL tag variable to its extra field, to the outer-query column that identifies
     * the tagged object, and to the label text used in the field's message key.
     */
    public enum TagFilter {
        PROJECT_TAG("projectTag", CbQLExtraField.PROJECT_TAG, "TRACKER.proj_id", "Project tag"),
        TRACKER_TAG("trackerTag", CbQLExtraField.TRACKER_TAG, "TRACKER.id", "Tracker tag"),
        TRACKER_ITEM_TAG("trackerItemTag", CbQLExtraField.TRACKER_ITEM_TAG, "TASK.id", "Tracker item tag"),
        ALL_TYPE_TAG("tag", CbQLExtraField.ALL_TYPE_TAG, null, "Tag");

        private String cbQLVariable;
        private CbQLExtraField field;
        /**
         * Null only for ALL_TYPE_TAG, which getFilterSql and setProjectionSql treat as having no
         * SQL of its own.
         */
        private String sqlField;
        private String label;

        private TagFilter(String cbQLVariable, CbQLExtraField field, String sqlField, String label) {
            this.cbQLVariable = cbQLVariable;
            this.field = field;
            this.sqlField = sqlField;
            this.label = label;
        }

        /**
         * Uses a case-sensitive exact match on the CbQL variable and returns null for unknown
         * input; null input also gives null, since equals(null) is false.
         */
        public static TagFilter safeValueOf(String variable) {
            TagFilter ret = null;
            for (TagFilter tagFilter : TagFilter.values()) {
                if (tagFilter.cbQLVariable.equals(variable)) {
                    ret = tagFilter;
                    break;
                }
            }
            return ret;
        }

        /**
         * Matches by extra-field id and returns null when no filter has that id; the argument is
         * unboxed, so it must not be null.
         */
        public static TagFilter findById(Integer fieldId) {
            TagFilter ret = null;
            for (TagFilter tagFilter : TagFilter.values()) {
                if (tagFilter.field.getId() == fieldId.intValue()) {
                    ret = tagFilter;
                    break;
                }
            }
            return ret;
        }
    }

    @Autowired
    EntityLabelDao entityLabelDao;

    @Override
    public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
        return (TagFilter.safeValueOf(CbQLStringUtil.trimLiteral(cbQLVariable)) != null);
    }

    @Override
    public boolean resolvable(QueryContext queryContext, Integer fieldId) {
        return (TagFilter.findById(fieldId) != null);
    }

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        // Only the EQ, LIKE, NOT_EQ and NOT_LIKE operators are accepted; EQ must match exactly,
        // while the other three are compared ignoring case.
        if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())
                && !CbQLOperator.NOT_EQ.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())
                && !CbQLOperator.NOT_LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        TagFilter filter = TagFilter.safeValueOf(CbQLStringUtil.trimLiteral(cbQLVariable));
        String resultString = "";

        // Set for NOT_LIKE or NOT_EQ. It negates the whole EXISTS at the end rather than each
        // subquery, and it also prevents the tracker lookup below.
        boolean not = false;
        List<TrackerDto> trackers = null;
        // For the catch-all tag this visits the three concrete filters and joins their subqueries
        // with UNION ALL, while a concrete tag matches only its own entry. For example, trackerTag
        // with EQ and value x yields EXISTS (SELECT 1 FROM label lab INNER JOIN object_label ob_la
        // ON lab.id = ob_la.label_id WHERE ob_la.object_id = TRACKER.id AND lab.name IN ('x') ).
        for (TagFilter tagFilter : TagFilter.values()) {
            if (tagFilter != TagFilter.ALL_TYPE_TAG && (filter == TagFilter.ALL_TYPE_TAG || filter == tagFilter)) {
                String cbQLFilterSql = getFilterSql(tagFilter);
                if (!StringUtils.isBlank(cbQLFilterSql)) {
                    String filterSql = "";
                    if (CbQLOperator.NOT_LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase()))
                        not = true;

                    // LIKE and NOT_LIKE use a pattern only for a single value. With several values
                    // they fall through to the IN list, which EQ and NOT_EQ always use.
                    if (cbQLValue.size() == 1 && (CbQLOperator.NOT_LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())
                            || CbQLOperator.LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase()))) {
                        filterSql += " LIKE '" + CbQLStringUtil.trimAndDbEscapeLiteral(cbQLValue.get(0)) + "'";
                    } else {
                        if (CbQLOperator.NOT_EQ.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase()))
                            not = true;

                        List<String> values = new ArrayList<>();
                        for (String currentValue : cbQLValue) {
                            // Each value is escaped before being quoted, and the values are then
                            // joined as 'a' , 'b' inside the IN list.
                            values.add(CbQLStringUtil.dbEscapeLiteral(currentValue));
                        }

                        filterSql += " IN ('" + StringUtils.join(values, "' , '") + "') ";
                    }

                    if (!not && tagFilter == TagFilter.TRACKER_TAG) {
                        // For a non-negated tracker-tag condition, the same name fragment is
                        // passed to the tracker DAO to find matching trackers for the current
                        // user; their ids are attached to the criterion below.
                        trackers = trackerDao.findByLabel((UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER),filterSql);
                    }

                    if (StringUtils.isNotBlank(resultString))
                        resultString += " UNION ALL ";

                    resultString += cbQLFilterSql + filterSql;
                }
            }
        }

        resultString = " EXISTS (" + resultString + ") ";
        if (not)
            resultString = " NOT " + resultString;

        CbQLCriterion result = new CbQLCriterion(resultString);
        if (trackers != null && !trackers.isEmpty()) {
            result.setUsedTrackerIds(PersistenceUtils.grabIdSet(trackers));
        }
        return result;
    }

    /**
     * Returns a subquery prefix ending in lab.name, so the caller appends the LIKE or IN condition
     * directly; returns null for ALL_TYPE_TAG.
     */
    private String getFilterSql(TagFilter filter) {
        String sqlField = filter.sqlField;
        if (sqlField != null) {
            StringBuilder ret = new StringBuilder("SELECT 1 FROM label lab INNER JOIN object_label ob_la ON lab.id = ob_la.label_id WHERE ob_la.object_id = ");
            ret.append(sqlField).append(" AND lab.name");
            return ret.toString();
        }
        return null;
    }

    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        CbQLProjectionWrapper result = new CbQLProjectionWrapper(cbQLVariable, this);
        setProjectionSql(result, TagFilter.safeValueOf(CbQLStringUtil.trimLiteral(cbQLVariable)));
        return result;
    }

    /**
     * The left outer joins keep rows that have no tags, and those rows project a null lab.id. For
     * ALL_TYPE_TAG nothing is set on the wrapper.
     */
    private void setProjectionSql(CbQLProjectionWrapper wrapper, TagFilter filter) {
        String sqlField  = filter.sqlField;
        if (sqlField != null) {
            StringBuilder joinCrit = new StringBuilder(" LEFT OUTER JOIN object_label ob_la ON ");
            joinCrit.append(sqlField + " = ob_la.object_id ");
            joinCrit.append(" LEFT OUTER JOIN label lab ON lab.id = ob_la.label_id");
            wrapper.setJoinCriterion(new CbQLCriterion(joinCrit.toString()));
            wrapper.setProjection(new CbQLCriterion("lab.id"));
        }
    }

    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
        // The grouped value is a label id from the projection. A value that is null or cannot be
        // parsed as an integer yields null, and no lookup is made.
        return (value != null && Common.tryToCreateInteger(value.toString()) != null) ?
                entityLabelDao.findById((UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER), Integer.valueOf(value.toString())) : null;
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
        TagFilter tagFilter = null;

        // A field id takes precedence over the variable name. With neither, or with no match, the
        // method returns null.
        if (fieldId != null) {
            tagFilter = TagFilter.findById(fieldId);
        } else if (StringUtils.isNotBlank(cbQLVariable)) {
            tagFilter = TagFilter.safeValueOf(CbQLStringUtil.trimLiteral(cbQLVariable));
        }

        CbQLTrackerLayoutLabelDto ret = null;
        if (tagFilter != null) {

            // The message key embeds the enum label; for trackerTag it is tracker.field.Tracker
            // tag.label.
            TrackerLayoutLabelDto layoutLabel = super.getTrackerField(trackerId, queryContext, tagFilter.field.getId(), "tracker.field." + tagFilter.label + ".label");
            ret = new CbQLTrackerLayoutLabelDto(layoutLabel);
            ret.setCbQLAttributeName(tagFilter.cbQLVariable);
            ret.setCbQLOrderByAttributeName(tagFilter.cbQLVariable);
            ret.setCbQLGroupByAttributeName(tagFilter.cbQLVariable);
            ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(0));
            ret.setCustomField(false);
            ret.setDedicatedReferenceField(false);
            // Only the concrete tags can be grouped, because the catch-all tag has no projection
            // column.
            ret.setGroupByAble(tagFilter.sqlField != null);
            ret.setOrderByAble(true);
        }

        return ret;
    }

    @Override
    protected Integer getFieldId() {
        return null;
    }

    @Override
    protected String getFieldName() {
        return null;
    }

    @Override
    public Order resolveOrderByAlias(CbQLProjectionWrapper groupByWrapper, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        return new Order(groupByWrapper.getAlias(), direction == CbQLOrderbyResolver.ORDER_DIRECTION.ASC);
    }
}
