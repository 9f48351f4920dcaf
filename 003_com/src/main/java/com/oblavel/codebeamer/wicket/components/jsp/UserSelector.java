package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.HiddenField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * A user selector for Wicket containing a panel that is hidden field with the user IDs and a body which is the widget itself.<br/>
 * The body will hold the userSelector.jsp which will render the view and the functionality. <br/>
 * 
 * Note, that there is an IModel for this field, so you can add a model when creating it
 * 
 */
public class UserSelector extends Panel {

    /**
     * The java Bean style attributes as defined by userSelector.jsp
     */
    protected Attributes attributes = new Attributes();

    protected HiddenField<String> userSelectorField;

    protected AbstractJSPWithBodyRenderer userSelectorWidget;

    public UserSelector(String id, IModel<String> model) {
        super(id, model);

        userSelectorField = new HiddenField<String>("userSelectorField", model);
        userSelectorField.setOutputMarkupId(true);
        add(new Component[]{userSelectorField});

        userSelectorWidget = new AbstractJSPWithBodyRenderer("userSelectorWidget") {
            @Override
            protected void prepareRequest(HttpServletRequest req) {
                // The JSP gets the panel, not the inner widget, so it can read the panel's
                // attributes.
                req.setAttribute(REQUEST_ATTR_NAME, UserSelector.this);
            }

            @Override
            protected String getJSPPath() {
                return "/includes/wicket/userSelector.jsp";
            }
        };
        add(new Component[]{userSelectorWidget});

        // The popup button is on by default; callers can turn it off through the attributes.
        attributes.showPopupButton = Boolean.TRUE;
    }

    @Override
    protected void onBeforeRender() {
        // Values are refreshed before each render so the JSP sees the current input name and field
        // value.
        String fieldName = userSelectorField.getInputName();
        Attributes attrs = getAttributes();

        userSelectorWidget.setOutputMarkupId(true);
        // The widget's markup id, not the panel's, is given to the JSP as htmlId.
        attrs.htmlId = userSelectorWidget.getMarkupId();

        attrs.fieldName = fieldName;
        // ids comes from the hidden field's value, so the widget shows the currently selected
        // users.
        attrs.ids = userSelectorField.getValue();

        super.onBeforeRender();
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Field names match what userSelector.jsp reads, so renaming one breaks the JSP.
     */
    public static class Attributes implements Serializable {

        public String ids;

        public Boolean disabled;

        public String setToDefaultLabel;

        public String defaultValue;

        public String emptyValue;

        public Map<String, String> labelMap;

        public Class<? extends ReferenceHandlerSupport.SpecialValueResolver> specialValueResolver;

        public String htmlId;

        public String fieldName;

        public Boolean showPopupButton;

        public Boolean showCurrentUser;

        public Boolean showUnset;

        public List projectList;

        public Boolean onlyCurrentProject;

        public Collection<RoleDto> requiredRoles;

        public Boolean singleSelect;

        public Boolean allowRoleSelection;

        public String cssClass;

        public Boolean onlyUsersAndRolesWithPermissionsOnTracker;

        public String tracker_id;

        public String title;

        public Boolean removeDoNotModifyBox;

    }
}
