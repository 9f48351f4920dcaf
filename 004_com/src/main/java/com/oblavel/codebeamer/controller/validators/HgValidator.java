/*
 * Adds nothing to DistributedRepositoryValidator and reuses its checks unchanged.
 */
package com.oblavel.codebeamer.controller.validators;

public class HgValidator extends DistributedRepositoryValidator {
	public HgValidator() {
	}
}
