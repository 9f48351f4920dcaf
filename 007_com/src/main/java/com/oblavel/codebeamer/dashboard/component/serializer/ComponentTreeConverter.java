package com.oblavel.codebeamer.dashboard.component.serializer;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutContainer;

/**
 * Converts a tree of dashboard components to a stored form and back.
 *
 * @param <T> the stored form
 */
public interface ComponentTreeConverter<T> {

	public T serialize(LayoutContainer container);

	/**
	 * Reads the form that serialize writes.
	 */
	public LayoutContainer deserialize(T content);

}
