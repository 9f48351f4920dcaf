/*
 * Extends a saved browser setting with values derived from it. The constructor copies every field
 * of the given setting, stores a URL-decoded copy of the initial cbQL query when there is one, and
 * then builds a query string that reproduces the setting as request parameters. The tracker
 * parameter lists start null and must be filled in through their setters. The query string is
 * built only once, so later setter calls don't change it unless setUrlParams replaces it.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import com.oblavel.codebeamer.utils.URLCoder;

import java.util.List;

public class TraceabilityBrowserExtendedSetting extends TraceabilityBrowserSetting{

	private String urlParams;

	private List<TrackerParameter> initialTrackerParams;

	private List<List<TrackerParameter>> trackerParams;

	private String decodedInitialCbQL;

	public TraceabilityBrowserExtendedSetting(TraceabilityBrowserSetting setting) {

		// The name is copied but is not part of the query string.
		this.setName(setting.getName());
		this.setTrackerId(setting.getTrackerId());
		this.setViewId(setting.getViewId());
		this.setInitialTrackerList(setting.getInitialTrackerList());
		// With a null query both the raw and decoded forms stay null, and the query string leaves
		// out initialCbQL.
		if (setting.getInitialCbQL() != null) {
			this.setInitialCbQL(setting.getInitialCbQL());
			this.setDecodedInitialCbQL(URLCoder.decode(setting.getInitialCbQL()));
		}
		this.setTrackerList(setting.getTrackerList());
		this.setShowAssociations(setting.isShowAssociations());
		this.setShowRelations(setting.isShowRelations());
		this.setShowOutgoingAssociations(setting.isShowOutgoingAssociations());
		this.setShowOutgoingRelations(setting.isShowOutgoingRelations());
		this.setExcludeFolders(setting.isExcludeFolders());
		this.setLevelReferenceTypes(setting.getLevelReferenceTypes());
		this.setShowChildren(setting.isShowChildren());
		this.setShowDescription(setting.isShowDescription());
		this.setIgnoreRedundants(setting.isIgnoreRedundants());

		// Must come after every copy above, since it reads the fields through the getters.
		populateUrlParams();
	}

	private void populateUrlParams() {

		// Values are joined as they stand except cbQL, which is URL-encoded; a null id or list
		// appears as "null". Tracker 5 and view 7 give a string starting
		// "?tracker_id=5&view_id=7". Some names differ from the fields: showAssociations is sent
		// as showIncomingAssociations, showRelations as showIncomingRelations, and excludeFolders
		// as excludeFoldersAndInformation.
		urlParams =
				"?tracker_id=" + getTrackerId() +
				"&view_id=" + getViewId() +
				"&initialTrackerList=" + getInitialTrackerList() +
				(getInitialCbQL() != null ? "&initialCbQL=" + URLCoder.encode(getInitialCbQL()): "") +
				"&trackerList=" + getTrackerList() +
				"&showIncomingAssociations=" + isShowAssociations() +
				"&showIncomingRelations=" + isShowRelations() +
				"&showOutgoingAssociations=" + isShowOutgoingAssociations() +
				"&showOutgoingRelations=" + isShowOutgoingRelations() +
				"&showChildren=" + isShowChildren() +
				"&showDescription=" + isShowDescription() +
				"&ignoreRedundants=" + isIgnoreRedundants() +
				"&excludeFoldersAndInformation=" + isExcludeFolders() +
				(getLevelReferenceTypes() != null ? "&levelReferenceTypes=" + getLevelReferenceTypes() : "");
	}

	public String getUrlParams() {
		return urlParams;
	}

	public void setUrlParams(String urlParams) {
		this.urlParams = urlParams;
	}

	public List<List<TrackerParameter>> getTrackerParams() {
		return trackerParams;
	}

	public void setTrackerParams(List<List<TrackerParameter>> trackerParams) {
		this.trackerParams = trackerParams;
	}

	public List<TrackerParameter> getInitialTrackerParams() {
		return initialTrackerParams;
	}

	public void setInitialTrackerParams(List<TrackerParameter> initialTrackerParams) {
		this.initialTrackerParams = initialTrackerParams;
	}

	public String getDecodedInitialCbQL() {
		return decodedInitialCbQL;
	}

	public void setDecodedInitialCbQL(String decodedInitialCbQL) {
		this.decodedInitialCbQL = decodedInitialCbQL;
	}
}
