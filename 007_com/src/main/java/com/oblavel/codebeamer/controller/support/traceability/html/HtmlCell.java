/*
 * Holds one cell of the rendered traceability table. The displayed value, item id and row span are
 * fixed when built; the link, status, icon, reference and suspect details are filled in afterwards
 * through setters. Both constructors set every string to empty and every flag to false, so a
 * reader of an unset field gets "" rather than null. isOutgoing is left at the Java default of
 * false. The no-argument form gives a blank padding cell with no item id and a row span of 1.
 */
package com.oblavel.codebeamer.controller.support.traceability.html;

public class HtmlCell {
	/**
	 * Null for padding cells made by the no-argument constructor.
	 */
	private final Integer itemId;
	/**
	 * HTML markup for the cell body as built by HtmlSupport's renderer, usually a link followed by
	 * the escaped item name.
	 */
	private final String value;
	/**
	 * Number of table rows the cell covers. HtmlSupport passes the node's leaf count, so a parent
	 * with two leaf descendants spans 2 rows.
	 */
	private final int rowSpan;
	private String code;
	private String wikiLink;
	private String title;
	private String url;
	/**
	 * Localized status label, or "--" when the item has no status; HtmlSupport leaves it empty for
	 * commit trackers.
	 */
	private String status;
	private String statusStyle;
	private String statusBgColor;
	private String statusColor;
	private String testRunResult;
	private String testRunResultCssClass;
	private String referenceType;
	private String associationType;
	private boolean isOutgoing;
	private String iconBgColor;
	private String iconUrl;
	/**
	 * HtmlSupport copies the three suspect flags from the tree node only when propagate-suspect is
	 * set; otherwise all three stay false.
	 */
	private boolean isPropagateSuspect;
	private boolean isReverseSuspect;
	private boolean isSuspected;
	private boolean isFolder;
	private boolean isInformation;

	public HtmlCell() {
		this.itemId = null;
		this.value = "";
		this.rowSpan = 1;
		this.code = "";
		this.wikiLink = "";
		this.title = "";
		this.url = "";
		this.status = "";
		this.statusStyle = "";
		this.statusBgColor = "";
		this.statusColor = "";
		this.testRunResult = "";
		this.testRunResultCssClass = "";
		this.referenceType = "";
		this.associationType = "";
		this.iconBgColor = "";
		this.iconUrl = "";
		this.isPropagateSuspect = false;
		this.isReverseSuspect = false;
		this.isSuspected = false;
		this.isFolder = false;
		this.isInformation = false;
	}

	/**
	 * Sets the fixed parts of the cell; every other field starts empty or false until a setter
	 * runs.
	 */
	public HtmlCell(String value, Integer itemId, int rowSpan) {
		this.itemId = itemId;
		this.value = value;
		this.rowSpan = rowSpan;
		this.code = "";
		this.wikiLink = "";
		this.title = "";
		this.url = "";
		this.status = "";
		this.statusStyle = "";
		this.statusBgColor = "";
		this.statusColor = "";
		this.testRunResult = "";
		this.testRunResultCssClass = "";
		this.referenceType = "";
		this.associationType = "";
		this.iconBgColor = "";
		this.iconUrl = "";
		this.isPropagateSuspect = false;
		this.isReverseSuspect = false;
		this.isSuspected = false;
		this.isFolder = false;
		this.isInformation = false;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStatusStyle(String statusStyle) {
		this.statusStyle = statusStyle;
	}

	public void setStatusBgColor(String statusBgColor) {
		this.statusBgColor = statusBgColor;
	}

	public void setStatusColor(String statusColor) {
		this.statusColor = statusColor;
	}

	public void setTestRunResult(String testRunResult) {
		this.testRunResult = testRunResult;
	}

	public void setTestRunResultCssClass(String testRunResultCssClass) {
		this.testRunResultCssClass = testRunResultCssClass;
	}

	public void setReferenceType(String referenceType) {
		this.referenceType = referenceType;
	}

	public void setAssociationType(String associationType) {
		this.associationType = associationType;
	}

	public void setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setSuspected(boolean isSuspected) {
		this.isSuspected = isSuspected;
	}

	public void setWikiLink(String wikiLink) {
		this.wikiLink = wikiLink;
	}

	public Integer getItemId() {
		return itemId;
	}

	public String getValue() {
		return value;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusStyle() {
		return statusStyle;
	}

	public String getStatusBgColor() {
		return statusBgColor;
	}

	public String getStatusColor() {
		return statusColor;
	}

	public String getTestRunResult() {
		return testRunResult;
	}

	public String getTestRunResultCssClass() {
		return testRunResultCssClass;
	}

	public String getReferenceType() {
		return referenceType;
	}

	public String getAssociationType() {
		return associationType;
	}

	public String getIconBgColor() {
		return iconBgColor;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * {code true} if it's marked suspect by a traceability change, {code false} otherwise.
	 */
	public boolean isSuspected() {
		return isSuspected;
	}

	public String getWikiLink() {
		return wikiLink;
	}

	/**
	 * Returns true if this is an outgoing traceability reference link in this direction:
	 * {@code this.outgoing -> that.incoming}
	 */
	public boolean isOutgoing() {
		return isOutgoing;
	}

	public void setOutgoing(boolean outgoing) {
		isOutgoing = outgoing;
	}

	public boolean isPropagateSuspect() {
		return isPropagateSuspect;
	}

	public void setPropagateSuspect(boolean propagateSuspect) {
		isPropagateSuspect = propagateSuspect;
	}

	public boolean isReverseSuspect() {
		return isReverseSuspect;
	}

	public void setReverseSuspect(boolean reverseSuspect) {
		isReverseSuspect = reverseSuspect;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean folder) {
		isFolder = folder;
	}

	public boolean isInformation() {
		return isInformation;
	}

	public void setInformation(boolean information) {
		isInformation = information;
	}

	@Override
	public String toString() {
		// Only the value is printed; ids, spans and styling are left out.
		final StringBuilder sb = new StringBuilder("HtmlCell{");
		sb.append("value='").append(value).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
