package com.oblavel.codebeamer.inbox.allowedemails;

/**
 * Decides whether an inbox accepts mails from an email address.
 */
public interface IAllowedEmailEvaluator {

	/**
	 * Returns true if mails from this address are accepted.
	 */
	boolean isAllowedEmail(String email);
}
