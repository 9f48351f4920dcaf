package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import java.util.Map;

/**
 * Factory for creating widget instances.
 *
 * Typically used for de/-serializing.
 *
 * @param <T> a intialized and new Instance of the class that given by {@link #createInstance()}
 */
public interface WidgetFactory<T extends Widget> extends LayoutComponentFactory<T> {

	/**
	 * Creates an empty widget, mainly as a target for deserialization.
	 */
	public T createInstance();

	public T createInstance(String id, Map<String /* key */, String /* value */> attributes);

	/**
	 * validate tells the factory whether the attribute values are validated while mapped.
	 */
	public T createInstance(String id, Map<String /* key */, String /* value */> attributes, boolean validate);

}
