/*
 * String list attribute for query ordering. Its convert, inherited from StringListAttribute,
 * builds this type through createWidgetAttribute.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class QueryOrderByListAttribute extends StringListAttribute {


    public QueryOrderByListAttribute(@JsonProperty("value") final List<String> value,
                                     @JsonProperty("required") final boolean required,
                                     @JsonProperty("validationRequired") final boolean validationRequired) {
        super(value, required, validationRequired);
    }


    @Override
    protected WidgetAttribute<List<String>> createWidgetAttribute(List<String> ids) {
        return new QueryOrderByListAttribute(ids, required, validationRequired);
    }


    @Override
    public String toString() {
        // The printed label is QueryColumnListAttribute, the same label that class prints, so
        // output from the two types looks alike.
        return "QueryColumnListAttribute [value=" + value + ", required=" + required + ", validationRequired="
                + validationRequired + "]";
    }

 }
