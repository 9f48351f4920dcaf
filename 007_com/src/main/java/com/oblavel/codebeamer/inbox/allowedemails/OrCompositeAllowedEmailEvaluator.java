/*
 * Allows an address if either of two evaluators allows it, asking the first before the second.
 */
package com.oblavel.codebeamer.inbox.allowedemails;

public class OrCompositeAllowedEmailEvaluator implements IAllowedEmailEvaluator {

	private IAllowedEmailEvaluator first;

	private IAllowedEmailEvaluator second;

	public OrCompositeAllowedEmailEvaluator(IAllowedEmailEvaluator first, IAllowedEmailEvaluator second) {
		this.first = first;
		this.second = second;
	}

	public boolean isAllowedEmail(String email) {
		// A null member counts as not allowing, and the second is not asked once the first allows.
		return (first != null && first.isAllowedEmail(email)) || (second != null && second.isAllowedEmail(email));
	}

	@Override
	public String toString() {
		return "OrCompositeAllowedEmailEvaluator[first='" + first + ", second='" + second + "]";
	}

}
