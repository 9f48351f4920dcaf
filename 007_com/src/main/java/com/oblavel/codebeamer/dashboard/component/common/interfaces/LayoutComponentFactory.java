package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.serializer.JacksonObjectDeserializeContext;

/**
 * Base interface of all LayoutComponentFactory
 */
public interface LayoutComponentFactory<T extends LayoutComponent> extends JacksonObjectDeserializeContext<T>{

}
