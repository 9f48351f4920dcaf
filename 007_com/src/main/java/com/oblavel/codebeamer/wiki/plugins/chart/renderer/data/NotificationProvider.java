package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

/**
 *	Mark chart series as "Late" a.k.a. any other cool notification we might want to add either at serie or data entry level.
 */
public interface NotificationProvider {

	/**
	 * 	Returns the notification for a serie data entry.
	 *
	 * 	@return null or the text value that will be set next to the chart
	 */
	public String getNotification();

}
