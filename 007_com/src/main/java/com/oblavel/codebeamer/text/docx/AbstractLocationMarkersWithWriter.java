/*
 * Creates a marker through LocationMarkers, appends it to the subclass's writer when that writer
 * is non-null, and returns it.
 */
package com.oblavel.codebeamer.text.docx;

public abstract class AbstractLocationMarkersWithWriter extends LocationMarkers {
	protected abstract WikiMarkupWriter getWriter();

	public String addMarker(MarkerCallback callback, String note) {
		String marker = super.createMarker(callback, note);
		WikiMarkupWriter writer = getWriter();
		if (writer != null) {
			writer.append(marker);
		}
		return marker;
	}
}
