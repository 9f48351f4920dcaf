/*
 * Requirement tracker tree settings form whose preference saving and loading both defer entirely
 * to the inherited base-class behaviour.
 */
package com.oblavel.codebeamer.controller;

import java.util.Map;

public class RequirementTrackerTreeSettingsForm extends AbstractTrackerTreeSettingsForm {

	/**
	 * Protected, so instances can be created only within this package or by subclasses.
	 */
	protected RequirementTrackerTreeSettingsForm() {
	}

	@Override
	public Map<Integer, String> storeToPreferences(Map<Integer, String> preferences) {
		preferences = super.storeToPreferences(preferences);
		return preferences;
	}

	@Override
	public void initializeFromPreferences(Map<Integer, String> preferences) {
	        super.initializeFromPreferences(preferences);
	}
	
}
