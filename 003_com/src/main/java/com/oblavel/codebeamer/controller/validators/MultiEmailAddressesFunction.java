/*
 * Implements a one-argument valang validation function that treats its argument's string value as
 * a semicolon-separated list of e-mail addresses. It reports Boolean.TRUE only if every trimmed
 * part passes springmodules' EmailFunction. The wrapped EmailFunction is built around a
 * TargetBeanFunction, so calling getResult on it with a string checks that string itself.
 */
package com.oblavel.codebeamer.controller.validators;

import org.springmodules.validation.valang.functions.AbstractFunction;
import org.springmodules.validation.valang.functions.EmailFunction;
import org.springmodules.validation.valang.functions.Function;
import org.springmodules.validation.valang.functions.TargetBeanFunction;

public class MultiEmailAddressesFunction extends AbstractFunction {

	private String separator = ";";

	private EmailFunction emailFunction;

	public MultiEmailAddressesFunction(Function[] arguments, int line, int column) {
		super(arguments, line, column);
		definedExactNumberOfArguments(1);

		this.emailFunction = new EmailFunction(new Function[] {new TargetBeanFunction()}, line, column);
	}

	@Override
	protected Object doGetResult(Object target) throws Exception {
		Object value = getArguments()[0].getResult(target);

		String emailAddresses = value.toString();

		String[] emails = emailAddresses.split("\\" + separator);

		for (int i = 0; i < emails.length; i++) {
			String email = emails[i];

			Boolean validEmail = (Boolean) this.emailFunction.getResult(email.trim());

			// Stops at the first address that fails, or that gives a null result, and returns
			// FALSE.
			if (validEmail == null || !validEmail.booleanValue()) {
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

}
