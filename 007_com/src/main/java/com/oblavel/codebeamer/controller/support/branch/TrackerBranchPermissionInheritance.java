package com.oblavel.codebeamer.controller.support.branch;

public enum TrackerBranchPermissionInheritance {
	copyParentPermissions, //copy parent tracker permissions
	readOnly, //read-only access
	privateBranch;

	/**
	 * Returns the constant name, e.g. "readOnly", for callers that read names through a getter.
	 */
	public String getName() {
		return name();
	}
	
}
