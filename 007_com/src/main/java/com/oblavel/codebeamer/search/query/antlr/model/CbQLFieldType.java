/*
 * Lists the kinds of value a query field can hold. The tracker item, project and tracker kinds
 * carry an EntityCache type code, and the remaining kinds carry null.
 */
package com.oblavel.codebeamer.search.query.antlr.model;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;

public enum CbQLFieldType {
    TRACKER_ITEM(EntityCache.TRACKER_ITEM_TYPE),
    PROJECT(EntityCache.PROJECT_TYPE),
    TRACKER(EntityCache.TRACKER_TYPE),
    TRACKER_TYPE(null),
    DATETIME(null),
    NUMERIC(null),
    STRING(null);

    private Integer entityCacheType = null;
    CbQLFieldType(Integer entityCacheType) {
        this.entityCacheType = entityCacheType;
    }

    /**
     * Returns null for TRACKER_TYPE, DATETIME, NUMERIC and STRING, so callers must check for null
     * before unboxing.
     */
    public Integer getEntityCacheType () {
        return entityCacheType;
    }
}
