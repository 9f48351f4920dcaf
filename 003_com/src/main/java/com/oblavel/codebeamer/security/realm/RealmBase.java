package com.oblavel.codebeamer.security.realm;

import java.io.Serializable;
import java.security.Principal;

import org.apache.catalina.Realm;
import org.apache.log4j.Logger;

/**
 * RealmBase: holds an org.apache.catalina.Realm so that it can be stored in the servlet context.
 */
public class RealmBase implements Serializable {

	private static final Logger log = Logger.getLogger(RealmBase.class);

	/**
	 * Name of the servlet context attribute this object is stored under
	 */
	public static final String NAME = "realm";

	/**
	 * The Realm interface
	 */
	private Realm realm = null;

	/**
	 * Authenticate the user with the associated Realm.
	 */
	public Principal authenticate(String username, String password) {
		// With no realm set, authentication fails closed: null is returned, the same result as
		// rejected credentials.
		if (realm == null) {
			log.fatal("Realm is not set");
			return (null);
		}

		return realm.authenticate(username, password);
	}

	/**
	 * Return the realm.
	 */
	public Realm getRealm() {
		return (realm);
	}

	/**
	 * Set the realm.
	 */
	public void setRealm(Realm realm) {
		// Until this is called, authenticate always returns null.
		this.realm = realm;
	}

}
