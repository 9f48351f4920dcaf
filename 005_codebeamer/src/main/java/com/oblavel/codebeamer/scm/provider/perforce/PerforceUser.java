/*
 * Holds a Perforce user's login name, email and full name; toString lists all three fields through
 * reflection.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

class PerforceUser {
	String user;
	String email;
	String fullName;

	public PerforceUser(String user, String email, String fullName) {
		this.user = user;
		this.email = email;
		this.fullName = fullName;
	}

    @Override
    public String toString() {
		return ReflectionToStringBuilder.toString(this);
    }
}
