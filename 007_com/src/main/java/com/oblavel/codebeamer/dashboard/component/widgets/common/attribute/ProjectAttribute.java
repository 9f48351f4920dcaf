/*
 * Project list attribute whose convert yields a ProjectAttribute instead of the parent type.
 * Parsing, PROJECT_TYPE import remapping and the current-project placeholder are all inherited
 * from ProjectListAttribute.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ProjectAttribute extends ProjectListAttribute {

    public ProjectAttribute(@JsonProperty("value") final List<Integer> value,
                              @JsonProperty("required") final boolean required,
                              @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    /**
     * IntegerListAttribute.convert calls this with the parsed ids. The new attribute carries over
     * this instance's flags.
     */
    @Override
    protected WidgetAttribute<List<Integer>> createWidgetAttribute(List<Integer> ids) {
        return new ProjectAttribute(ids, required, validationRequired);
    }

}
