/*
 * Immutable set of five boolean export switches, fixed at construction and read through getters;
 * isRoundtrip derives a sixth value from two of them.
 */
package com.oblavel.codebeamer.export.api.loader;

import com.google.common.base.MoreObjects;

public class ExportOptions  {

	private final boolean externalLinks;
	private final boolean contentEditable;
	private final boolean propertiesEditable;
	private final boolean exportPluginsAsSource;
	private final boolean reviewComments;

	/**
	 * All five parameters are booleans, so the compiler cannot catch arguments given in the wrong
	 * order; keep calls in the declared order.
	 */
	public ExportOptions(boolean externalLinks, boolean contentEditable, boolean propertiesEditable, boolean exportPluginsAsSource, boolean reviewComments) {
		this.externalLinks = externalLinks;
		this.contentEditable = contentEditable;
		this.propertiesEditable = propertiesEditable;
		this.exportPluginsAsSource = exportPluginsAsSource;
		this.reviewComments = reviewComments;
	}

	public boolean isExternalLinks() {
		return externalLinks;
	}

	public boolean isContentEditable() {
		return contentEditable;
	}

	public boolean isPropertiesEditable() {
		return propertiesEditable;
	}

	public boolean isExportPluginsAsSource() {
		return exportPluginsAsSource;
	}

	public boolean isReviewComments() {
		return reviewComments;
	}

	/**
	 * Computed, not stored: the result is true when either flag is set. For example,
	 * contentEditable=false with propertiesEditable=true gives true. The other three switches play
	 * no part.
	 */
	public boolean isRoundtrip() {
		return contentEditable || propertiesEditable;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("externalLinks", externalLinks)
				.add("contentEditable", contentEditable)
				.add("propertiesEditable", propertiesEditable)
				.add("exportPluginsAsSource", exportPluginsAsSource)
				.add("reviewComments", reviewComments)
				.toString();
	}
}
