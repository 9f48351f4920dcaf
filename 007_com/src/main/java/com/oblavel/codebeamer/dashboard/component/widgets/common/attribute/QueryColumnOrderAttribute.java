/*
 * String list attribute for query column order. Its JSON value is read through
 * QueryColumnOrderAttributeValueDeserializer instead of default list handling. convert is
 * inherited and builds this type through createWidgetAttribute. replaceIdsAfterImport rewrites the
 * entries with JsonArrayWithSingleIdFieldImporter against the TRACKER_TYPE id table.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.oblavel.codebeamer.dashboard.component.serializer.widget.attribute.QueryColumnOrderAttributeValueDeserializer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.JsonArrayWithSingleIdFieldImporter;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class QueryColumnOrderAttribute extends StringListAttribute {

    /**
     * Jackson binds the three JSON properties to these parameters, and only value goes through the
     * custom deserializer.
     */
    public QueryColumnOrderAttribute(
            @JsonProperty("value")
            @JsonDeserialize(using = QueryColumnOrderAttributeValueDeserializer.class)
            final List<String> value,
            @JsonProperty("required") final boolean required,
            @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }

    @Override
    protected WidgetAttribute<List<String>> createWidgetAttribute(List<String> ids) {
        return new QueryColumnOrderAttribute(ids, required, validationRequired);
    }

    @Override
    public String toString() {
        return "QueryColumnOrderAttribute [value=" + value + ", required=" + required + ", validationRequired="
                + validationRequired + "]";
    }

    @Override
    public void replaceIdsAfterImport(Map<Integer, Map<Integer, Integer>> ids, HttpServletRequest request) {
        JsonArrayWithSingleIdFieldImporter jsonArrayImporter = new JsonArrayWithSingleIdFieldImporter();
        // Passes 1 where QueryColumnListAttribute passes 2. setValue runs with the importer's
        // result on every call, even if nothing changed.
        List<String> result = jsonArrayImporter.replaceIdsAfterImport(ids, value, 1, EntityCache.TRACKER_TYPE);
        setValue(result);
    }

}
