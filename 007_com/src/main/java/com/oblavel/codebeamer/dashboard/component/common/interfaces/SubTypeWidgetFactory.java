package com.oblavel.codebeamer.dashboard.component.common.interfaces;

/**
 * Special factory used for sub-type widgets like of Wiki Plugins, so it's used as normal {@link WidgetFactory} with additional
 * possibility to create a Instance of a given sub-type only
 *
 *
 * @param <T> a intialized and new Instance of the class that given by {@link #createInstance(String)}
 */
public interface SubTypeWidgetFactory<T extends Widget> extends WidgetFactory<T> {

	/**
	 * Creates a Instance of the class that given by 'subTypeName'
	 *
	 * @param subTypeName the class canonical name
	 * @return the {@link Widget} of given class
	 */
	public T createInstance(String subTypeName);

}
