/*
 * Describes one widget type for listing: its type, category, name, short description, image and
 * help URLs, vendor, and the factory that builds it.
 */
package com.oblavel.codebeamer.dashboard.component.common.interfaces;

public interface WidgetInformation {

	public String getType();

	public String getCategory();

	public String getImagePreviewUrl();

	public String getKnowledgeBaseUrl();

	public String getVendor();

	public String getName();

	public String getShortDescription();

	public <T extends Widget> WidgetFactory<T> getFactory();

}
