/*
 * Builds requirement coverage widget instances for the dashboard. Spring injects the HTML and
 * editor renderers chosen by the two qualifier names and passes them to the superclass together
 * with the attribute mapper. newInstance wires a new widget from an id, an attribute map and both
 * renderers. The attribute map offered for widgets is the widget's static descriptor, and the same
 * renderer names used for injection are also returned by the two name getters.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RequirementCoverageWidgetFactory extends AbstractWidgetFactory<RequirementCoverageWidget> {

    /**
     * Must equal the qualifier on the requirement coverage HTML renderer component; one constant
     * feeds both the constructor qualifier and getHtmlRendererName, keeping the two in step.
     */
    private static final String HTML_RENDERER_NAME = "requirementCoverageWidgetHtmlRenderer";

    private static final String EDITOR_RENDERER_NAME = "requirementCoverageWidgetEditorRenderer";

    @Autowired
    public RequirementCoverageWidgetFactory(@Qualifier(HTML_RENDERER_NAME) Renderer<RequirementCoverageWidget> htmlRenderer,
                                              @Qualifier(EDITOR_RENDERER_NAME) Renderer<RequirementCoverageWidget> editorRenderer,
                                              WidgetAttributeMapper widgetAttributeMapper) {
        super(htmlRenderer, editorRenderer, widgetAttributeMapper);
    }

    @Override
    public Class<RequirementCoverageWidget> getType() {
        return RequirementCoverageWidget.class;
    }

    @Override
    protected RequirementCoverageWidget newInstance(String id,
                                                      Map<String, WidgetAttribute> descriptor,
                                                      Renderer<RequirementCoverageWidget> widgetHtmlRenderer,
                                                      Renderer<RequirementCoverageWidget> widgetEditorRenderer) {

        // Each call creates a new widget, and the descriptor argument becomes that widget's
        // attribute map.
        return new RequirementCoverageWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
    }

    @Override
    protected Map<String, WidgetAttribute> getAttributes() {
        // Returns the same label-keyed descriptor the editor renderer uses, so the factory and the
        // editor form agree on the attribute set.
        return RequirementCoverageWidget.getDescriptor();
    }

    @Override
    protected String getHtmlRendererName() {
        return HTML_RENDERER_NAME;
    }

    @Override
    protected String getEditorRendererName() {
        return EDITOR_RENDERER_NAME;
    }

}
