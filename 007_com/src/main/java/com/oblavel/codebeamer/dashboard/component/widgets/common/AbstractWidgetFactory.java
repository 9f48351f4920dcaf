/*
 * Base for widget factories that hold one HTML renderer, one editor renderer and an attribute
 * mapper, all required to be non-null at construction. It hands these to the subclass's
 * newInstance for every widget it builds. Widgets come from raw string attributes mapped against
 * the subclass's default descriptors, from the defaults alone under a random UUID, or as clones
 * with ready attribute objects. The same two renderers are also published to Jackson as injectable
 * values under names the subclass chooses, so deserialized widgets can receive them.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.fasterxml.jackson.databind.InjectableValues;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.InternalWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.Validate;

/**
 * Common widget factory component to help in widget implementation.
 *
 * @param <T> the type of the widget.
 */
public abstract class AbstractWidgetFactory<T extends Widget> implements WidgetFactory<T>, InternalWidgetFactory<T> {

    /**
     * Format for the Validate messages; %s is filled with the argument name, such as "id".
     */
    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private final Renderer<T> htmlRenderer;

    private final Renderer<T> editorRenderer;

    /**
     * Protected so subclasses can map attributes themselves; one mapper serves every widget this
     * factory creates.
     */
    protected final WidgetAttributeMapper widgetAttributeMapper;

    public AbstractWidgetFactory(Renderer<T> htmlRenderer, Renderer<T> editorRenderer, WidgetAttributeMapper widgetAttributeMapper) {
        Validate.notNull(htmlRenderer, NULL_MESSAGE_FORMAT, "htmlRenderer");
        Validate.notNull(editorRenderer, NULL_MESSAGE_FORMAT, "editorRenderer");
        Validate.notNull(widgetAttributeMapper, NULL_MESSAGE_FORMAT, "widgetAttributeMapper");

        this.htmlRenderer = htmlRenderer;
        this.editorRenderer = editorRenderer;
        this.widgetAttributeMapper = widgetAttributeMapper;
    }

    @Override
    public InjectableValues getInjectableValues() {
        // Each renderer is registered under the name its subclass returns. Jackson matches
        // injection points by these ids, so a renderer only reaches a widget that asks for the
        // same name.
        InjectableValues inject = new InjectableValues.Std().addValue(getHtmlRendererName(), htmlRenderer).addValue(
                getEditorRendererName(), editorRenderer);

        // Subclasses may add further values here; the default hook returns the set unchanged.
        inject = addInjectableValue(inject);

        return inject;
    }

    @Override
    public T createInstance(String id, Map<String, String> attributes) {
        // Delegates with validation switched on.
        return createInstance(id, attributes, true);
    }

    @Override
    public T createInstance(String id, Map<String, String> attributes, boolean validate) {
        // Rejects null, empty and whitespace-only ids alike, even though the message says only
        // null.
        Validate.notBlank(id, NULL_MESSAGE_FORMAT, "id");

        // Null attributes become an empty map, so the mapper never receives null.
        if (null == attributes) {
            attributes = Collections.emptyMap();
        }

        // The descriptor map comes from getAttributes(attributes), which by default ignores the
        // raw values and returns the plain defaults. The validate flag is passed on to the mapper
        // unchanged.
        Map<String, WidgetAttribute> widgetAttributes = widgetAttributeMapper.map(attributes, getAttributes(attributes),
                                                                                  validate);

        return newInstance(id, widgetAttributes, htmlRenderer, editorRenderer);
    }

    @Override
    public T createInstance() {
        // There is no mapping step here: the widget gets the default descriptors as they are, and
        // each call generates a new random UUID string as the id.
        return newInstance(UUID.randomUUID().toString(), getAttributes(), htmlRenderer, editorRenderer);
    }

    @Override
    public String getTypeName() {
        return getType().getCanonicalName();
    }

    @Override
    public T createClone(String id, String title, boolean isFullWidth, String pinnedLayout,
                         Map<String, WidgetAttribute> attributes) {
        // Uses the getters rather than the fields, so a subclass that overrides them changes which
        // renderers clones receive.
        T result = newInstance(id, attributes, getHtmlRenderer(), getEditorRenderer());

        result.setTitle(title);
        // The full-width flag is stored through setPinned.
        result.setPinned(isFullWidth);
        result.setPinnedLayout(pinnedLayout);

        return result;
    }

    /**
     * Creates a new instance of the widget.
     *
     * @param id the unique id of the widget.
     * @param attributes the attributes.
     * @param htmlRenderer the HTML renderer.
     * @param editorRenderer the editor renderer.
     * @return the widget.
     */
    protected abstract T newInstance(String id, Map<String, WidgetAttribute> attributes, Renderer<T> htmlRenderer,
                                     Renderer<T> editorRenderer);

    /**
     * @return the default attributes of the widget.
     */
    protected abstract Map<String, WidgetAttribute> getAttributes();

    protected abstract String getHtmlRendererName();

    protected abstract String getEditorRendererName();

    protected InjectableValues addInjectableValue(InjectableValues injectableValues) {
        return injectableValues;
    }

    protected Renderer<T> getHtmlRenderer() {
        return htmlRenderer;
    }

    protected Renderer<T> getEditorRenderer() {
        return editorRenderer;
    }

    /**
     * Hook for choosing descriptors based on the raw attribute values; the default ignores them.
     */
    protected Map<String, WidgetAttribute> getAttributes(Map<String, String> attributes) {
        return getAttributes();
    }
}
