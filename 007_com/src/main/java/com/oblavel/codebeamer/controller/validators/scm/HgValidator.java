package com.oblavel.codebeamer.controller.validators.scm;

/**
 * Uses the distributed checks unchanged, without the '@' check that Git adds.
 */
public class HgValidator extends DistributedRepositoryValidator {
	//nothing special for Hg here
}
