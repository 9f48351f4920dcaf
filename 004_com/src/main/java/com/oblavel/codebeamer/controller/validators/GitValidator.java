/*
 * Adds nothing to DistributedRepositoryValidator and reuses its checks unchanged.
 */
package com.oblavel.codebeamer.controller.validators;

public class GitValidator extends DistributedRepositoryValidator {
	public GitValidator() {
	}
}
