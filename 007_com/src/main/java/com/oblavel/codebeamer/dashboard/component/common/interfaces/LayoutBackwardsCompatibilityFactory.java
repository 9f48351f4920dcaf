package com.oblavel.codebeamer.dashboard.component.common.interfaces;

/**
 * Creates default widgets and layouts for backwards compatibility
 */
public interface LayoutBackwardsCompatibilityFactory {

	/**
	 * Supplies the widget and layout used when a stored page has no layout of its own.
	 */
	public Widget createDefaultWidget(String content);
	public WidgetContainer createDefaultLayout(Widget widget);

}
