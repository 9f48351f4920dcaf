/*
 * Subclasses Spring LDAP's PoolingContextSource only to add a way to empty its inherited keyed
 * object pool.
 */
package com.oblavel.codebeamer.ldap;

import org.springframework.ldap.pool.factory.PoolingContextSource;

public class LdapConnectionPool extends PoolingContextSource {

	/**
	 * Empties the connection pool.
	 */
	public void clear() {
		keyedObjectPool.clear();
	}
}
