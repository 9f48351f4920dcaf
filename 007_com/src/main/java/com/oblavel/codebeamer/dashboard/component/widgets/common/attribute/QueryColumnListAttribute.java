/*
 * String list attribute for query columns. Its convert comes from StringListAttribute and builds
 * this type through createWidgetAttribute. After import, the column entries are rewritten by
 * JsonArrayWithSingleIdFieldImporter against the TRACKER_TYPE id table.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.dashboard.component.widgets.common.JsonArrayWithSingleIdFieldImporter;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class QueryColumnListAttribute extends StringListAttribute {


    public QueryColumnListAttribute(@JsonProperty("value") final List<String> value,
                                    @JsonProperty("required") final boolean required,
                                    @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    protected WidgetAttribute<List<String>> createWidgetAttribute(List<String> ids) {
        return new QueryColumnListAttribute(ids, required, validationRequired);
    }


    @Override
    public String toString() {
        return "QueryColumnListAttribute [value=" + value + ", required=" + required + ", validationRequired="
                + validationRequired + "]";
    }

    @Override
    public void replaceIdsAfterImport(Map<Integer, Map<Integer, Integer>> ids, HttpServletRequest request) {
        // A new importer is created on each call. The argument 2 is passed to it as given, where
        // QueryColumnOrderAttribute passes 1. The value is then replaced with whatever list the
        // importer returns.
        JsonArrayWithSingleIdFieldImporter jsonArrayImporter = new JsonArrayWithSingleIdFieldImporter();
        List<String> result = jsonArrayImporter.replaceIdsAfterImport(ids, value, 2, EntityCache.TRACKER_TYPE);
        setValue(result);
    }

}
