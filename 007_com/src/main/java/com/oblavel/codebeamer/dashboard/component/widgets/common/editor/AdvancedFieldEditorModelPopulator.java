package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.List;

/**
 * Advanced field editor model populator
 * Add data to model which needed by advanced field editors
 *
 *
 * @param <T> Model attributes type
 */
public interface AdvancedFieldEditorModelPopulator<T> {

    /**
     * Add project editor to model
     *
     * @param renderingContext renderer context
     * @param widgetAttribute the given attribute
     * @param data project identifiers
     * @param model model attributes contains data
     */
    void addProjectEditor(WidgetEditorFieldRenderingContext renderingContext,  WidgetAttribute widgetAttribute, List<Integer> data, T model);

}
