/*
 * Spring-managed factory that creates NoteWidget instances in three ways: from raw string
 * attributes, as a fresh default, or through Jackson using the renderers it exposes as injectable
 * values. The two renderers are injected once by qualifier and passed into every widget it
 * constructs. getInjectableValues registers them under the same names that NoteWidget's
 * @JacksonInject parameters request. String attributes are turned into typed widget attributes by
 * the WidgetAttributeMapper against NoteWidget's descriptor.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.note;

import com.fasterxml.jackson.databind.InjectableValues;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Factory to create {@link NoteWidget} instances.
 *
 */
@Component
public class NoteWidgetFactory implements WidgetFactory<NoteWidget> {
    /**
     * Format for the Validate messages; %s receives the parameter name, so a blank id gives "The
     * value id must not be null."
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private final Renderer<NoteWidget> htmlRenderer;
    private final Renderer<NoteWidget> editorRenderer;
    private final WidgetAttributeMapper widgetAttributeMapper;

    @Autowired
    public NoteWidgetFactory(@Qualifier("noteWidgetHtmlRenderer") final Renderer<NoteWidget> htmlRenderer,
                             @Qualifier("noteWidgetEditorRenderer") final Renderer<NoteWidget> editorRenderer,
                             final WidgetAttributeMapper widgetAttributeMapper) {
        this.htmlRenderer = htmlRenderer;
        this.editorRenderer = editorRenderer;
        this.widgetAttributeMapper = widgetAttributeMapper;
    }

    @Override
    public Class<NoteWidget> getType() {
        return NoteWidget.class;
    }

    @Override
    public String getTypeName() {
        // The canonical class name serves as the type identifier and equals the string
        // NoteWidgetInformation.getType returns.
        return NoteWidget.class.getCanonicalName();
    }

    @Override
    public InjectableValues getInjectableValues() {
        // These keys must match the @JacksonInject names in the NoteWidget constructor; otherwise
        // Jackson cannot resolve the renderers when deserializing a stored widget.
        final InjectableValues inject = new InjectableValues.Std()
                .addValue("noteWidgetHtmlRenderer", htmlRenderer)
                .addValue("noteWidgetEditorRenderer", editorRenderer);
        return inject;
    }

    @Override
    public NoteWidget createInstance(final String id, final Map<String, String> attributes) {
        // The two-argument form delegates with validation switched on.
        return createInstance(id, attributes, true);
    }

    @Override
    public NoteWidget createInstance(final String id, final Map<String, String> attributes, boolean validate) {
        // notBlank rejects null, empty and whitespace-only ids, all reported with the same "must
        // not be null" wording.
        Validate.notBlank(id, NULL_MESSAGE_FORMAT, "id");
        Validate.notNull(attributes, NULL_MESSAGE_FORMAT, "attributes");

        // A freshly built descriptor is passed on each call; the validate flag decides whether the
        // mapper checks the supplied values against it.
        final Map<String, WidgetAttribute> widgetAttributes = widgetAttributeMapper.map(attributes, NoteWidget.getDescriptor(), validate);
        return new NoteWidget(id, widgetAttributes, htmlRenderer, editorRenderer);
    }

    @Override
    public NoteWidget createInstance() {
        // A default instance gets a random UUID as its id and the descriptor map itself as its
        // attributes, so its markup starts as the shared empty default attribute.
        return new NoteWidget(UUID.randomUUID().toString(), NoteWidget.getDescriptor(), htmlRenderer, editorRenderer);
    }
}
