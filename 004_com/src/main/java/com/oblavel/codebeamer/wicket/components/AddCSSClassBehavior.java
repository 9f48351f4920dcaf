package com.oblavel.codebeamer.wicket.components;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.model.Model;

/**
 * Add CSS class to an HTML element.
 */
public class AddCSSClassBehavior extends AttributeAppender {

    /**
     * When true, the behavior is temporary and is removed after the request
     */
    private boolean temporary = false;

    public AddCSSClassBehavior(final String cssClass) {
        // A null class name becomes an empty model value, so the appender never sees a null model
        // object; the separator keeps appended classes apart from existing ones.
        super("class", true, Model.of(cssClass == null ? "" : cssClass), " ");
    }

    public boolean isTemporary() {
        return temporary;
    }

    public AddCSSClassBehavior setTemporary(boolean temporary) {
        this.temporary = temporary;
        return this;
    }
}
