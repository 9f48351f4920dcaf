package com.oblavel.codebeamer.dashboard.component.common.interfaces;

/**
 * LayoutContainer Factories used while deserializing Layouts
 */
public interface ContainerFactory<T extends LayoutContainer> extends LayoutComponentFactory<T> {

	/**
	 * Returns the raw LayoutContainer type rather than T, so callers that need the concrete
	 * container type must cast.
	 */
	public LayoutContainer createInstance();

}
