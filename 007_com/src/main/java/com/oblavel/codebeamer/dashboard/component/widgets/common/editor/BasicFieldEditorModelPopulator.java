package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

/**
 * Model populator for field editor renderers.
 *
 *
 * @param <T> Model attributes type
 */
public interface BasicFieldEditorModelPopulator<T> {

    /**
     * Adds basic data to model.
     *
     * @param renderingContext renderer context
     * @param widgetAttribute the given attribute
     * @param model field editor model
     */
    void addBasicAttributes(WidgetEditorFieldRenderingContext renderingContext, WidgetAttribute widgetAttribute, T model);
}
