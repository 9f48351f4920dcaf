/*
 * A panel that pairs a hidden form field, bound to the given model, with a border that renders the
 * user-selector tag file through a UserSelectorWrapper. Before each render it copies the field's
 * input name, the field's current value and the widget's markup id into the wrapper. This lets the
 * generated widget refer to the hidden field and to its own element.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.taglib.tagwrappers.bugs.UserSelectorWrapper;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.HiddenField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

@SuppressWarnings("rawtypes")
public class UserSelector extends Panel {
    protected UserSelectorWrapper attributes;

    protected HiddenField<String> userSelectorField;

    protected TagFileWrapperWithBodyBorder userSelectorWidget;

    public UserSelector(String id, IModel<String> model) {
        super(id, model);
        attributes = new UserSelectorWrapper();

        userSelectorField = new HiddenField("userSelectorField", model);
        userSelectorField.setOutputMarkupId(true);
        add(userSelectorField);

        userSelectorWidget = new TagFileWrapperWithBodyBorder("userSelectorWidget", attributes);
        add(userSelectorWidget);

        // The popup button is on by default. Callers can change this or other arguments through
        // getAttributes before rendering.
        attributes.showPopupButton = Boolean.TRUE;
    }
    
    public UserSelectorWrapper getAttributes() {
		return attributes;
	}

    @Override
    protected void onBeforeRender() {
        String fieldName = userSelectorField.getInputName();

        // The markup id must be output so that htmlId matches the id of the widget's rendered
        // element.
        userSelectorWidget.setOutputMarkupId(true);
        attributes.htmlId = userSelectorWidget.getMarkupId();
        attributes.fieldName = fieldName;
        // The field's current value string is passed to the tag file as its ids argument.
        attributes.ids = userSelectorField.getValue();

        super.onBeforeRender();
    }

}
