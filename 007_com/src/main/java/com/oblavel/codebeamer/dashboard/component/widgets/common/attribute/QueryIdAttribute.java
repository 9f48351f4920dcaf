/*
 * Holds a query reference that may be an Integer id or text. convert prefers an Integer from
 * Common.tryToCreateInteger, falls back to trimmed text and then to an empty string. After import,
 * an Integer id is swapped for its new id from the ARTIFACT_TYPE table.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.utils.Common;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class QueryIdAttribute extends WidgetAttribute<Object> {

    public QueryIdAttribute(@JsonProperty("value") final Object value,
                            @JsonProperty("required") final boolean required,
                            @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }

    @Override
    public WidgetAttribute<Object> convert(String newValue) {
        Object result = null;

        if (StringUtils.isNotBlank(newValue)) {
            result = Common.tryToCreateInteger(newValue);
        }

        if (result == null) {
            result = StringUtils.trimToNull(newValue);
        }

        return new QueryIdAttribute((result != null) ? result : "", required, validationRequired);
    }

    @Override
    public void replaceIdsAfterImport(Map<Integer, Map<Integer, Integer>> ids, HttpServletRequest request) {
        // Only Integer values are remapped. Text values, and ids missing from the table, keep
        // their old value. For example, 15 with {15=42} becomes 42, while 16 stays 16.
        if (value instanceof Integer) {
            Integer queryId = (Integer) value;
            Map<Integer, Integer> replacements = ids.get(EntityCache.ARTIFACT_TYPE);
            if (replacements != null && replacements.containsKey(queryId)) {
                value = replacements.get(queryId);
            }
        }
    }

}
