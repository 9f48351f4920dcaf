/*
 * Integer id list attribute for projects. Ids come from comma-separated text through the inherited
 * convert and are remapped after import through the PROJECT_TYPE table. A list may contain
 * Integer.MAX_VALUE as a placeholder, which getValue(ProjectDto) swaps for the given project's id.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.util.ArrayList;
import java.util.List;

public class ProjectListAttribute extends IntegerListAttribute {

    /**
     * Placeholder standing for the current project. Entries are compared with equals, so every
     * entry equal to Integer.MAX_VALUE is replaced.
     */
    private static final Integer MAX_VALUE = Integer.MAX_VALUE;


    public ProjectListAttribute(@JsonProperty("value") final List<Integer> value,
                                @JsonProperty("required") final boolean required,
                                @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    protected WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids) {
        return new ProjectListAttribute(ids, required, validationRequired);
    }


    @Override
    public String toString() {
        return "ProjectListAttribute [value=" + value + ", required=" + required + ", validationRequired="
                + validationRequired + "]";
    }


    @Override
    public List<Integer> getValue() {
        return super.getValue();
    }

    @Override
    protected Integer getEntityType() {
        return EntityCache.PROJECT_TYPE;
    }

    /**
     * Returns the project ids, with the MAX_VALUE placeholder replaced by the id of the given project.
     */
    @JsonIgnore
    public List<Integer> getValue(ProjectDto currentProject) {
        // With no project or no placeholder, the stored list itself is returned. A new list is
        // built only when a substitution happens. For example, [7, MAX_VALUE] with project id 12
        // gives [7, 12].
        List<Integer> result = value;
        if (currentProject != null && value.contains(MAX_VALUE)) {
            result = new ArrayList<>(value.size());
            for (Integer projectId : value) {
                if (projectId.equals(MAX_VALUE)) {
                    result.add(currentProject.getId());
                } else {
                    result.add(projectId);
                }
            }
        }
        return result;
    }
}
