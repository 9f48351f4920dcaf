/*
 * Single-constant enum whose getName returns the key DEFAULT_BASELINE_ID.
 */
package com.oblavel.codebeamer.controller.support;

public enum DefaultBaselineKey {
	DEFAULT_BASELINE_KEY("DEFAULT_BASELINE_ID") ;

	private String name;

	DefaultBaselineKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
