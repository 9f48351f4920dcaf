/*
 * Renders the editor field for picking a grouping value, using a Velocity template and a
 * browser-side script. After the shared basic values, the template gets the context path and the
 * current value as text. It also gets two context-relative AJAX URLs for loading grouping values
 * and a versioned script URL.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupingValueAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Renders a grouping value field editor. */
@Component
@Qualifier("groupingValueEditorRenderer")
public class GroupingValueEditorRenderer implements WidgetEditorFieldRenderer<GroupingValueAttribute> {
    private static final String TEMPLATE = "group-value-field.vm";
	private static final String GROUPVALUE_JS_URL = "/js/dashboard/groupValueField.js";

    /**
     * Spring injects the collaborators into these fields after construction, and render uses them
     * without checking for null.
     */
    @Autowired
    private TemplateRenderer templateRenderer;
    @Autowired
    @Qualifier("velocityBasicFieldEditorModelPopulator")
    private BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

    @Override
    public String render(final WidgetEditorFieldRenderingContext renderingContext, final GroupingValueAttribute widgetAttribute) {
        VelocityContext velocityContext = new VelocityContext();
        modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

        // The raw context path is passed on its own as well, alongside the URLs that already
        // include it.
        velocityContext.put("contextPath", renderingContext.getRequest().getContextPath());
        // Only null becomes an empty string. Unlike the integer and alias editors, -1 is not
        // treated as empty, so a value of -1 renders as "-1".
        velocityContext.put("value", widgetAttribute.getValue() != null ? widgetAttribute.getValue().toString() : "");
        velocityContext.put("groupingValuesOptionsUrl", renderingContext.getRequest().getContextPath() + "/ajax/select/getGroupingValuesForQuery.spr");
        velocityContext.put("groupingValuesOptionsUrlByQueryString", renderingContext.getRequest().getContextPath() + "/ajax/select/getGroupingValuesForQueryByQueryString.spr");
		velocityContext.put("groupValueFieldJsJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(GROUPVALUE_JS_URL));

        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof GroupingValueAttribute;
	}
}
