package com.oblavel.codebeamer.controller.reportablerest.model.report;

/**
 * A row of a report: the field values of a tracker item and the url of the item.
 */
public class WorkItem {

	/**
	 * Same simple name as item.WorkItem in another package; this row holds its values as a list in
	 * column order, not as a map.
	 */
	private Attributes attributes = new Attributes();
	private UrlAttribute url = new UrlAttribute();

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public UrlAttribute getUrl() {
		return url;
	}

	public void setUrl(UrlAttribute url) {
		this.url = url;
	}
}
