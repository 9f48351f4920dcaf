/*
 * Renders a query field editor for grouping alias attributes, reusing the shared query field
 * template and script. The template receives the current alias as text, plus two AJAX paths used
 * to load alias options.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.GroupingAliasAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("groupingAliasEditorRenderer")
public class GroupingAliasEditorRenderer implements WidgetEditorFieldRenderer<GroupingAliasAttribute> {
	private static final String TEMPLATE = "query-field-editor.vm";
	private static final String QUERYFIELD_JS_URL = "/js/dashboard/queryField.js";

    /**
     * Spring injects the collaborators into these fields, so they are set only after construction,
     * and render relies on that having happened.
     */
    @Autowired
    private TemplateRenderer templateRenderer;
    @Autowired
    @Qualifier("velocityBasicFieldEditorModelPopulator")
    private BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

    @Override
    public String render(final WidgetEditorFieldRenderingContext renderingContext, final GroupingAliasAttribute widgetAttribute) {
        VelocityContext velocityContext = new VelocityContext();
        modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

        // A null value or a value equal to -1 is shown as an empty field; e.g. 4 becomes "4" and
        // -1 becomes "".
        velocityContext.put("value", widgetAttribute.getValue() != null && !widgetAttribute.getValue().equals(-1) ? widgetAttribute.getValue().toString() : "");
        // Both option paths are passed without the context path, unlike the script URL below.
        velocityContext.put("queryIdOptionsUrl", "/ajax/select/getGroupingAliases.spr");
        velocityContext.put("queryStringOptionsUrl", "/ajax/select/getGroupingAliasesForQuery.spr");
        // The script URL is the context path followed by what UrlVersioned.buildUrl returns for
        // the static script path.
        velocityContext.put("queryFieldJsJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(QUERYFIELD_JS_URL));

        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof GroupingAliasAttribute;
	}
}
