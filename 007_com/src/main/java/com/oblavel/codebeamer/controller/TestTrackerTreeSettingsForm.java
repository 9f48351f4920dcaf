/*
 * Subclass of AbstractTrackerTreeSettingsForm that adds nothing beyond a constructor.
 */
package com.oblavel.codebeamer.controller;

public class TestTrackerTreeSettingsForm extends AbstractTrackerTreeSettingsForm {

    /**
     * Protected, so only this package or subclasses can construct it.
     */
    protected TestTrackerTreeSettingsForm() {
    }
}
