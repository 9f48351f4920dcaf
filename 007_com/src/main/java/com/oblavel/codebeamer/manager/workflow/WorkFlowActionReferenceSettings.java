/*
 * A mutable bean of four boolean flags on suspect and dependency propagation plus a version
 * string, read and written through plain getters and setters. The no-arg constructor leaves every
 * flag false and the version "NONE". The full constructor sets all five values.
 */
package com.oblavel.codebeamer.manager.workflow;

public class WorkFlowActionReferenceSettings {
	
	private boolean propagateSuspects = false;
    private boolean reverseSuspect = false;
    private boolean bidirectionalSuspect = false;
    private boolean propagateDependencies = false;
    /**
     * "NONE" is only the field default. The full constructor and setVersion store whatever string
     * they receive, including null.
     */
    private String version = "NONE";

	public WorkFlowActionReferenceSettings() {}
	
	/**
	 * Takes the values in field order: three suspect flags, the dependency flag, then the version.
	 */
	public WorkFlowActionReferenceSettings(boolean propagateSuspects, boolean reverseSuspect, boolean bidirectionalSuspect, boolean propagateDependencies, String version) {
		this.propagateSuspects = propagateSuspects;
		this.reverseSuspect = reverseSuspect;
		this.bidirectionalSuspect = bidirectionalSuspect;
		this.propagateDependencies = propagateDependencies;
		this.version = version;
	}	
	
	public boolean isPropagateSuspects() {
		return propagateSuspects;
	}
	public void setPropagateSuspects(boolean propagateSuspects) {
		this.propagateSuspects = propagateSuspects;
	}
	public boolean isReverseSuspect() {
		return reverseSuspect;
	}
	public void setReverseSuspect(boolean reverseSuspect) {
		this.reverseSuspect = reverseSuspect;
	}
	public boolean isBidirectionalSuspect() {
		return bidirectionalSuspect;
	}
	public void setBidirectionalSuspect(boolean bidirectionalSuspect) {
		this.bidirectionalSuspect = bidirectionalSuspect;
	}
	public boolean isPropagateDependencies() {
		return propagateDependencies;
	}
	public void setPropagateDependencies(boolean propagateDependencies) {
		this.propagateDependencies = propagateDependencies;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
}
