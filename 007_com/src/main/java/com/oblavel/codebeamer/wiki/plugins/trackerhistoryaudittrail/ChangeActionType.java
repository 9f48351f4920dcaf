/*
 * Groups change actions; the field diff picks those typed TRACKER_FIELD_CONFIGURATION.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

public enum ChangeActionType {
	TRACKER_GENERAL_FIELD_CONFIGURATION, TRACKER_FIELD_CONFIGURATION, TRANSITION_CONFIGURATION;
}
