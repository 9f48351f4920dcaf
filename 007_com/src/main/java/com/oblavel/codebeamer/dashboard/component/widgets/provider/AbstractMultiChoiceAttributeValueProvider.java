/*
 * Builds the comma-separated value of a multi-choice attribute: each stored element is mapped to a
 * ChoiceAttribute, and the choice names are joined. Subclasses define that mapping and the
 * attribute key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChoiceAttribute;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract Multi Choice {@link WidgetAttributeValueProvider Value Provider}
 */
public abstract class AbstractMultiChoiceAttributeValueProvider<T extends WidgetAttribute<List<U>>, U extends Serializable>
        extends AbstractListWidgetAttributeValueProvider<T, U> {

    /**
     * Maps one stored element to its choice, whose getName supplies the text that is joined into
     * the result.
     */
    protected abstract ChoiceAttribute obtainChoiceAttribute(U choice);

    @Override
    protected String convertWidgetAttributeToString(T widgetAttribute,
                                                    RenderingContext renderingContext) {
        // A HashSet drops repeated names and keeps no list order, so elements mapping to A, B, A
        // yield either "A,B" or "B,A".
        Set<String> values = new HashSet<>();
        for (U name: widgetAttribute.getValue()) {
            values.add(obtainChoiceAttribute(name).getName());
        }
        return StringUtils.join(values, ',');
    }
}
