package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Base class for tests of the flows that work on stored data: the Daos are injected from the
 * application context, and files to upload are read from the classpath.
 */
public abstract class AbstractPersistenceXmlFlowExecutionTests extends AbstractDependencyXmlFlowExecutionTests {

	/**
	 * Filled through the setters below when the application context injects them; null until then.
	 */
	protected UserDao userDao;
	protected ProjectDao projectDao;
	protected ProjectPreferencesDao projectPreferencesDao;

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	/**
	 * @param resourceName the resource on the classpath, absolute or relative to the test's package
	 * @return the file of the resource
	 */
	protected File getResourceFileToUpload(String resourceName) {
		// The concrete test class resolves the name, so a relative name is looked up in the
		// subclass's package, not this one's.
		URL url = getClass().getResource(resourceName);
		// Fails the test with the name instead of a NullPointerException below.
		assertNotNull("resource not found: " + resourceName, url);
		try {
			// Works only for a resource that is a plain file; for one inside a jar the File
			// constructor throws IllegalArgumentException.
			return new File(url.toURI());
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException(resourceName, ex);
		}
	}
}
