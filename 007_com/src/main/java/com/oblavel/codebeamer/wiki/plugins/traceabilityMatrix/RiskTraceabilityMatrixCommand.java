package com.oblavel.codebeamer.wiki.plugins.traceabilityMatrix;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Holds the options of the risk traceability matrix macro; both show flags default to true when
 * omitted.
 */
public class RiskTraceabilityMatrixCommand extends AbstractWikiPluginCommand {
	private String trackers;

	private boolean showAssociations = true;
	private boolean showRelations = true;

	/**
	 * commandline option: trackers
	 */
	public String getTrackers() {
		return this.trackers;
	}

	public void setTrackers(final String trackerIds) {
		// Kept as the raw string given on the command line; no parsing or validation happens here.
		this.trackers = trackerIds;
	}

	/**
	 * commandline option: showAssociations if true (the default), show
	 * associations, else not.
	 */
	public boolean isShowAssociations() {
		return this.showAssociations;
	}

	public void setShowAssociations(final boolean showAssociations) {
		this.showAssociations = showAssociations;
	}

	/**
	 * commandline option: showRelations if true (the default), show relations,
	 * else not.
	 */
	public boolean isShowRelations() {
		return this.showRelations;
	}

	public void setShowRelations(final boolean showRelations) {
		this.showRelations = showRelations;
	}

}
