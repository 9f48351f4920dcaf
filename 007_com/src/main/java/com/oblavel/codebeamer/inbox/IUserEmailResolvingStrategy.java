package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.inbox.allowedemails.IAllowedEmailEvaluator;
import com.oblavel.codebeamer.inbox.emailresolver.IUserEmailResolver;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * Decides which email addresses an inbox accepts, and which users send the mails of an address.
 */
public interface IUserEmailResolvingStrategy {

	/**
	 * The evaluator decides per address; the user resolver is created per mail context instead.
	 */
	IAllowedEmailEvaluator createAllowedEmailEvaluator();

	/**
	 * @param emailcontext the entity the mail is about (may be null)
	 */
	IUserEmailResolver createUserEmailResolver(IdentifiableDto emailcontext);
}
