/*
 * Models the test-runs-by-test-set dashboard widget as an object that Jackson can deserialize. The
 * id and attribute map come from JSON properties, while the HTML and editor renderers are supplied
 * by name through JacksonInject. Unknown JSON properties are ignored, and serialized output lists
 * properties alphabetically. The descriptor, default title key and version are fixed values.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TestRunByTestSetWidget  extends AbstractRenderedWidget<TestRunByTestSetWidget> {

    /**
     * Reported by getVersion. It is the same for every instance.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Delegates to the shared TestRunWidgetAttributes descriptor. The test set factory and editor
     * renderer use the same descriptor, so all three see the project, tracker and display keys.
     */
    public static Map<String, WidgetAttribute> getDescriptor() {
        return TestRunWidgetAttributes.getDescriptor();
    }

    /**
     * The inject names equal the qualifiers of the two test set renderer components. Jackson can
     * fill these parameters only if its injectable values are registered under exactly those
     * names.
     */
    public TestRunByTestSetWidget(@JsonProperty("id") final String id,
                                   @JsonProperty("attributes") final Map<String, WidgetAttribute> attributes,
                                   @JacksonInject("testRunByTestSetWidgetHtmlRenderer") final Renderer<TestRunByTestSetWidget> htmlRenderer,
                                   @JacksonInject("testRunByTestSetWidgetEditorRenderer") final Renderer<TestRunByTestSetWidget> editorRenderer) {
        super(id, attributes, htmlRenderer, editorRenderer);
    }

    /**
     * Returns this object, typed as the concrete widget, for the generic base class.
     */
    @Override
    protected TestRunByTestSetWidget getInstance() {
        return this;
    }

    @Override
    public String getDefaultTitleKey() {
        // The same key as TestRunByTestSetWidgetInformation.getName, so the default title matches
        // the catalogue name.
        return "dashboard.test.run.by.test.set.widget.name";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

}
