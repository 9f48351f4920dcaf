/*
 * Base for widget attributes that hold a list of integer ids. convert splits comma-separated text
 * into ids and passes them to the subclass's createWidgetAttribute, so each subclass yields its
 * own type. replaceIdsAfterImport maps the stored ids through the import id table chosen by
 * getEntityType, which subclasses override.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

public abstract class IntegerListAttribute extends WidgetAttribute<List<Integer>> {

    public IntegerListAttribute(final List<Integer> value, final boolean required, final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    public WidgetAttribute<List<Integer>> convert(final String newValue) {
        final List<Integer> results = new ArrayList<Integer>();

        // Null input gives an empty list. Each comma-separated piece is trimmed before parsing, so
        // "3, 5" hands "3" and "5" to Common.tryToCreateInteger. Pieces for which it returns null
        // are skipped.
        if (newValue != null) {
            final String[] projectIds = newValue.split(",");

            if (CollectionUtils.isNotEmpty(Arrays.asList(projectIds))) {
                for (int i = 0; i < projectIds.length; i++) {
                    final Integer id = Common.tryToCreateInteger(projectIds[i].trim());
                    if (id != null) {
                        results.add(id);
                    }
                }
            }
        }

        return createWidgetAttribute(results);
    }

    protected abstract WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids);

    /**
     * The default null makes replaceIdsAfterImport do nothing. Subclasses return the key of their
     * entity type in the import id table.
     */
    protected Integer getEntityType() {
        return null;
    }

    @Override
    public void replaceIdsAfterImport(Map<Integer, Map<Integer, Integer>> ids, HttpServletRequest request) {
        if (getEntityType() != null) {
            Map<Integer, Integer> replacements = ids.get(getEntityType());
            // The value is left untouched when the table has no entry for this entity type, or
            // when the value is null or empty.
            if (replacements != null && CollectionUtils.isNotEmpty((Collection) value)) {
                List<Integer> result = new ArrayList<>();
                for (Integer oldId : value) {
                    // Ids that have no replacement, or map to null, are dropped, so the new list
                    // can be shorter. For example, [4, 9] with replacements {4=40} becomes [40].
                    Integer newId = (replacements.containsKey(oldId)) ? replacements.get(oldId) : null;
                    if (newId != null) {
                        result.add(newId);
                    }
                }
                setValue(result);
            }
        }
    }

}
