/*
 * Evaluator that lets every address through, whatever its value.
 */
package com.oblavel.codebeamer.inbox.allowedemails;

public class AllEmailAllowed implements IAllowedEmailEvaluator {
	public AllEmailAllowed() {
	}

	@Override
	public boolean isAllowedEmail(String email) {
		return true;
	}
}
