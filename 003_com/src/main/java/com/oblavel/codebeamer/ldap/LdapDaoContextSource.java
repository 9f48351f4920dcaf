package com.oblavel.codebeamer.ldap;

import java.util.Hashtable;

import javax.net.ssl.SSLSocketFactory;

import org.springframework.ldap.core.support.LdapContextSource;

/**
 * The <code>LdapDaoContextSource</code> class is a custom context factory
 * for LDAP (SSL is also supported).
 */
public class LdapDaoContextSource extends LdapContextSource {
	/**
	 * Socket factory used for JNDI connections when any configured URL uses the ldaps scheme.
	 */
	private static final String FACTORY_SOCKET_CLASS_NAME = SSLSocketFactory.class.getName();

	/**
	 * @see org.springframework.ldap.core.support.LdapContextSource#getAnonymousEnv()
	 */
	@Override
	protected Hashtable getAnonymousEnv() {
		final Hashtable<?, ?> env = super.getAnonymousEnv();

		correctEnvironment(env);

		return env;
	}

	/**
	 * Corrects the JNDI LDAP environment if LDAPS used.
	 * 
	 * @param env the environment to correct
	 */
	@SuppressWarnings("unchecked")
	private void correctEnvironment(Hashtable env) {
		// Null or empty URL list leaves the environment unchanged. The first ldaps URL switches
		// the whole environment to SSL sockets.
		final String[] urls = super.getUrls();
		final int len = urls == null ? 0 : urls.length;
		for (int i = 0; i < len; i++) {
			String url = urls[i];
			if (url != null && url.startsWith("ldaps:")) {
				env.put("java.naming.ldap.factory.socket", FACTORY_SOCKET_CLASS_NAME);
				break;
			}
		}
	}
}
