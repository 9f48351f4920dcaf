/*
 * Exposes a fixed JSP fragment as a Wicket border. The inherited onBeforeRender renders the JSP
 * and splits its output around the body placeholder. The default prepareRequest stores this
 * component in the request, so the JSP can reach the Attributes object through getAttributes.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.io.Serializable;
import java.util.Map;

/**
 * A Wicket wrapper for the JSP file /includes/wicket/chooseReferences.jsp
 * 
 * @see AbstractJSPWithBodyRenderer
 */
public class ChooseReferences extends AbstractJSPWithBodyRenderer {

    /**
     * The java Bean style attributes as defined by chooseReferences.jsp
     */
    protected Attributes attributes = new Attributes();

    public ChooseReferences(String id) {
        super(id);
        // Markup id output is switched on before the id is read, so the id stored in htmlId
        // matches the id written into the page.
        setOutputMarkupId(true);
        attributes.htmlId = getMarkupId();
    }

    /**
     * Adds nothing to the inherited rendering; it only delegates.
     */
    @Override
    protected void onBeforeRender() {
        super.onBeforeRender();

    }

    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * Replacing the object drops the htmlId set in the constructor unless the caller sets it
     * again.
     */
    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    @Override
    protected String getJSPPath() {
        return "/includes/wicket/chooseReferences.jsp";
    }

    public static class Attributes implements Serializable {

        public Integer tracker_id;

        public String ids;

        public TrackerLayoutLabelDto label;

        public Boolean disabled;

        public Boolean forceMultiSelect;

        public String setToDefaultLabel;

        public String defaultValue;

        public Map<String, String> labelMap;

        public Class<? extends ReferenceHandlerSupport.SpecialValueResolver> specialValueResolver;

        public String emptyValue;

        public Boolean showUnset;

        public String unsetValue;

        public String cssClass;

        public Boolean removeDoNotModifyBox;

        public Boolean showPopupButton;

        public String htmlId;

        public String fieldName;

    }
}
