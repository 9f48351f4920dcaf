/*
 * Builds a p4 login command with the repository's connection options and the -p -a arguments, and
 * keeps the user and password alongside. Equality and hashing add these two fields to the
 * builder's command-line comparison, so logins that differ only in password are not equal.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import java.util.Objects;

public class LoginCommand extends P4Command.P4CommandBuilder {

	String user;
	String password;

	public LoginCommand(PerforceScmProviderRepository providerRepository) {
		super(P4CommandName.LOGIN);
		addConnection(providerRepository);
		addArgument("-p", "-a"); // print the ticket
		user = providerRepository.getUser();
		password = providerRepository.getPassword();
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof LoginCommand)) {
			return false;
		}
		LoginCommand other = (LoginCommand)obj;
		return super.equals(other)
				&& Objects.equals(user, other.user)
				&& Objects.equals(password, other.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), user, password);
	}

}
