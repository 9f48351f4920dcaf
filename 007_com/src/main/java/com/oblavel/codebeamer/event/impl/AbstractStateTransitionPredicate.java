/*
 * Base predicate whose label lives in its own Properties table under the "label" key, read back as
 * empty when unset.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.StateTransitionPredicate;

import java.util.Properties;

public abstract class AbstractStateTransitionPredicate extends Properties implements StateTransitionPredicate {

	public final String getLabel() {
		return getProperty("label", "");
	}

	public final void setLabel(final String label) {
		// A null label throws NullPointerException, since Properties rejects null values.
		setProperty("label", label);
	}
}
