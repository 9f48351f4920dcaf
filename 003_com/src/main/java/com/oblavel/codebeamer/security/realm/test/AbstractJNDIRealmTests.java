/*
 * Reads key/value settings from a jndi.properties resource, applies them to an injected JndiRealm
 * and starts the realm before each test; after each test JNDI mode is switched off and the realm
 * is stopped and released. The principalUser and principalCredentials entries go to static fields
 * read by the static getters rather than onto the realm. The setters must supply the realm before
 * onSetUp runs.
 */
package com.oblavel.codebeamer.security.realm.test;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.security.realm.JndiRealm;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Test the {@link JndiRealm}.
 */
public abstract class AbstractJNDIRealmTests extends AbstractCodeBeamerTests {

	private static final Logger logger = Logger.getLogger(AbstractJNDIRealmTests.class);

	private static String principalUser;
	private static String principalCredentials;

	protected JndiRealm realm;
	protected UserDao userDao;

	/**
	 * Looked up relative to the runtime subclass's package, so each subclass may carry its own
	 * file.
	 */
	protected InputStream getResourceAsStream() {
		String fileName = "jndi.properties";
		return this.getClass().getResourceAsStream(fileName);
	}

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		InputStream inputStream = getResourceAsStream();

		assertNotNull("Resource stream (jndi.properties) not found", inputStream);

		Properties properties = new Properties();
		properties.load(inputStream);
		inputStream.close();

		realm.setJndi(true);

		for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
			String propertyName = (String) it.next();
			propertyName = propertyName.trim();

			String propertyValue = properties.getProperty(propertyName);
			propertyValue = propertyValue.trim();
			propertyValue = StringUtils.trim(StringUtils.strip(propertyValue, "\""));

			try {
				if ("principalUser".equals(propertyName)) {
					principalUser = propertyValue;
				} else if ("principalCredentials".equals(propertyName)) {
					principalCredentials = propertyValue;
				} else {
					// Other keys become realm bean properties; a failing key is logged and the
					// loop goes on.
					BeanUtils.setProperty(realm, propertyName, propertyValue);
				}
			} catch (Throwable ex) {
				logger.error("setProperty error <" + propertyName + "> value: <" + propertyName + ">");
			}
		}

		logger.info(realm.toString());
		realm.start();
		super.setUpBeforeClass();
	}

	@Override
	protected void onTearDown() throws Exception {
		super.onTearDown();

		// Nulling the field lets a repeated tear-down skip the stop.
		if (this.realm != null) {
			realm.setJndi(false);
			realm.stop();
			this.realm = null;
		}
	}

	public static String getPrincipaCredentials() {
		return principalCredentials;
	}

	public static String getPrincipalUser() {
		return principalUser;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setRealm(JndiRealm realm) {
		this.realm = realm;
	}
}
