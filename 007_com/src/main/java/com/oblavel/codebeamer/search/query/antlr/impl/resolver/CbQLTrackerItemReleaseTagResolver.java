/*
 * Resolves CbQL conditions on releaseTag, selecting tracker items whose release carries one of the
 * given tags. resolve looks the tag names up for the current user through EntityLabelDao and
 * collects the tracker items tagged with them. It then hands those ids to
 * CbQLTrackerItemReferenceToField as an = condition on releaseId, which builds the actual SQL.
 * Both resolvable overloads are overridden to recognize the attribute by name or by its
 * extra-field id, and it has no projection or grouping.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolve the 'releaseTag' attribute of the tracker items.
 */
@Component
public class CbQLTrackerItemReleaseTagResolver extends CbQLAbstractResolver {
    private static final String RELEASE_TAG = "releaseTag";
    /**
     * A condition no row satisfies, returned when the tags exist but no tracker item carries them.
     */
    private static final String EMPTY_CRITERIA = "1 = -1";

    @Autowired
    EntityLabelDao entityLabelDao;

    @Autowired
    CbQLTrackerItemReferenceToField referenceToField;

    @Override
    public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
        // Name match ignores case after CbQLStringUtil.trimLiteral.
        return RELEASE_TAG.equalsIgnoreCase(CbQLStringUtil.trimLiteral(cbQLVariable));
    }

    @Override
    public boolean resolvable(QueryContext queryContext, Integer fieldId) {
        // A null id never matches; the comparison is by int value, not by Integer identity.
        return fieldId != null && CbQLTrackerLayoutLabelDto.CbQLExtraField.RELEASE_TAG.getId() == fieldId.intValue();
    }

    @Override
    public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
        // No projection: callers get null instead of an exception.
        return null;
    }

    @Override
    public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
        // No grouping either, so there is no group value to resolve.
        return null;
    }

    @Override
    public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
        // Only = is supported; every other operator fails here.
        if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)) {
            throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
        }

        // Copy used to find which requested names were not found; duplicate values collapse.
        Set<String> tagNames = new HashSet<String>(cbQLValue);

        UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
        List<LabelDto> tags = entityLabelDao.findTagsByName(user, cbQLValue);

        // When no tag is found at all, the error lists every requested value.
        if (tags == null || tags.isEmpty()) {
            throw new WrongFieldValueException(getFieldName(), StringUtils.join(cbQLValue, ","));
        }

        // Removing each found name leaves only the unknown ones, and removal is an exact match;
        // requesting v1 and v2 with only v1 found reports v2.
        for (LabelDto tag : tags) {
            tagNames.remove(tag.getName());
        }

        if (!tagNames.isEmpty()) {
            throw new WrongFieldValueException(getFieldName(), StringUtils.join(tagNames, ","));
        }

        //resolve the items those have the given tag(s)
        List<EntityLabelDto> tagItems = entityLabelDao.findTagItems(tags, Collections.singletonList(EntityCache.TRACKER_ITEM_TYPE));
        //resolve the item ids belong to the tracker items which have one or more of the given releases as release
        List<String> releaseIdList = new ArrayList<String>(tagItems.size());
        for (EntityLabelDto tagItem : tagItems) {
            releaseIdList.add(tagItem.getEntityId().toString());
        }

        // Valid tags with no tagged tracker item give EMPTY_CRITERIA instead of an empty id list.
        if (releaseIdList.isEmpty()) {
            return new CbQLCriterion(EMPTY_CRITERIA);
        }

        // Delegates with the variable releaseId and operator =, so the reference resolver builds
        // the condition over the collected item ids.
        return referenceToField.resolve(queryContext, "releaseId", CbQLOperator.EQ.getCbQlOp(), releaseIdList);
    }

    @Override
    public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
        // The label key comes from the field name, giving tracker.field.releaseTag.label.
        TrackerLayoutLabelDto layoutLabel = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field." + getFieldName() + ".label");
        CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(layoutLabel);
        ret.setCbQLAttributeName(getFieldName());
        ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
        ret.setCustomField(false);
        // Set to false outright instead of being looked up in referenceFieldIds.
        ret.setDedicatedReferenceField(false);
        ret.setGroupByAble(false);
        ret.setOrderByAble(false);
        return ret;
    }

    @Override
    protected Integer getFieldId() {
        return CbQLTrackerLayoutLabelDto.CbQLExtraField.RELEASE_TAG.getId();
    }

    @Override
    protected String getFieldName() {
        return RELEASE_TAG;
    }
}
