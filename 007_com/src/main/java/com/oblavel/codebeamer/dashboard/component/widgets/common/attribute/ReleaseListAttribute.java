/*
 * Integer id list attribute for releases. convert parses comma-separated ids through
 * IntegerListAttribute and builds this type. getEntityType returns TRACKER_ITEM_TYPE, so imported
 * release ids are looked up in that table.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;

import java.util.List;

public class ReleaseListAttribute extends IntegerListAttribute {


    public ReleaseListAttribute(@JsonProperty("value") final List<Integer> value,
                                @JsonProperty("required") final boolean required,
                                @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    protected WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids) {
        return new ReleaseListAttribute(ids, required, validationRequired);
    }


    @Override
    public String toString() {
        return "ReleaseListAttribute [value=" + value + ", required=" + required + ", validationRequired="
                + validationRequired + "]";
    }

    /**
     * Without this, the inherited null would make replaceIdsAfterImport skip remapping. Ids with
     * no replacement are dropped from the list.
     */
    @Override
    protected Integer getEntityType() {
        return EntityCache.TRACKER_ITEM_TYPE;
    }

}
