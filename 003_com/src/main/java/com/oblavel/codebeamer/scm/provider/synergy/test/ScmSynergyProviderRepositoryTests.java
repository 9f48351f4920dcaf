/*
 * Checks how ScmManager.makeScmRepository splits a "synergy" repository URL into the fields of a
 * SynergyScmProviderRepository. Each test builds a URL from random strings, casts the provider
 * repository and compares each getter with the value that was put in. Every positive case is run
 * twice, once with ':' and once with '|' as the delimiter, and both must give the same fields. An
 * optional "user@" prefix and one to three fields are accepted. An empty remainder or four fields
 * must be rejected.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.synergy.SynergyScmProviderRepository;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

/**
 * Tests SynergyScmProviderRepository.
 * 
 */
public class ScmSynergyProviderRepositoryTests extends AbstractCodeBeamerTests {

	/**
	 * Set by onSetUp before each test, so each test method reads its manager from this field.
	 */
	private ScmManager scmManager;

	@Override
	protected void onSetUp() throws Exception {
		// The base class setup runs first, before this class gets the manager singleton.
		super.onSetUp();

		this.scmManager = ScmManager.getInstance();
	}

	/**
	 * The full form maps the part before '@' to the user and the three fields after it, in order,
	 * to host, database and project; for example "scm:synergy:u@h:d:p" gives user u, host h,
	 * database d and project p.
	 */
	public void testWithUserAndHostAndDatabaseAndProject() throws Exception {
		final String user = TestObjectFactory.getRandomString();
		final String host = TestObjectFactory.getRandomString();
		final String database = TestObjectFactory.getRandomString();
		final String project = TestObjectFactory.getRandomString();
		// Random values keep the fields apart, so a field stored in the wrong slot would fail one
		// of the assertions below.
		ScmRepository repository = this.scmManager.makeScmRepository("scm:synergy:" + user + '@' + host + ':' + database + ':' + project);
		// The cast only works if the manager picked the synergy provider for this URL; otherwise
		// the test fails with a ClassCastException.
		SynergyScmProviderRepository repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(user, repos.getUser());
		assertEquals(host, repos.getHost());
		assertEquals(database, repos.getDatabase());
		assertEquals(project, repos.getProjectName());
		
		// The same URL with '|' between the fields; '@' still separates the user from the host,
		// and the result must match the ':' form field for field.
		repository = this.scmManager.makeScmRepository("scm|synergy|" + user + '@' + host + '|' + database + '|' + project);
		repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(user, repos.getUser());
		assertEquals(host, repos.getHost());
		assertEquals(database, repos.getDatabase());
		assertEquals(project, repos.getProjectName());
	}

	/**
	 * Without "user@", three fields are read as host, database and project; the user is not
	 * checked.
	 */
	public void testWithHostAndDatabaseAndProject() throws Exception {
		final String host = TestObjectFactory.getRandomString();
		final String database = TestObjectFactory.getRandomString();
		final String project = TestObjectFactory.getRandomString();

		ScmRepository repository = this.scmManager.makeScmRepository("scm:synergy:" + host + ':' + database + ':' + project);
		SynergyScmProviderRepository repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(host, repos.getHost());
		assertEquals(database, repos.getDatabase());
		assertEquals(project, repos.getProjectName());
		
		repository = this.scmManager.makeScmRepository("scm|synergy|" + host + '|' + database + '|' + project);
		repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(host, repos.getHost());
		assertEquals(database, repos.getDatabase());
		assertEquals(project, repos.getProjectName());
	}

	/**
	 * Two fields without a user are read as host, then database; the project is not checked.
	 */
	public void testWithHostAndDatabase() throws Exception {
		final String host = TestObjectFactory.getRandomString();
		final String database = TestObjectFactory.getRandomString();

		ScmRepository repository = this.scmManager.makeScmRepository("scm:synergy:" + host + ':' + database);
		SynergyScmProviderRepository repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(host, repos.getHost());
		assertEquals(database, repos.getDatabase());
		
		repository = this.scmManager.makeScmRepository("scm|synergy|" + host + '|' + database);
		repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(host, repos.getHost());
		assertEquals(database, repos.getDatabase());
	}

	public void testWithUserAndHostAndDatabase() throws Exception {
		final String user = TestObjectFactory.getRandomString();
		final String host = TestObjectFactory.getRandomString();
		final String database = TestObjectFactory.getRandomString();

		// With a user and two fields, the fields after '@' are host and database.
		ScmRepository repository = this.scmManager.makeScmRepository("scm:synergy:" + user + '@'+ host + ':' + database);
		SynergyScmProviderRepository repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(user, repos.getUser());
		assertEquals(host, repos.getHost());
		assertEquals(database, repos.getDatabase());

		repository = this.scmManager.makeScmRepository("scm|synergy|" + user + '@'+ host + '|' + database);
		repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(user, repos.getUser());
		assertEquals(host, repos.getHost());
		assertEquals(database, repos.getDatabase());
	}

	/**
	 * With '@', a single field after it is read as the host, whereas in testWithDatabase a single
	 * field without '@' is read as the database, so '@' decides the meaning of a lone field.
	 */
	public void testWithUserAndHost() throws Exception {
		final String user = TestObjectFactory.getRandomString();
		final String host = TestObjectFactory.getRandomString();

		ScmRepository repository = this.scmManager.makeScmRepository("scm:synergy:" + user + '@' + host);
		SynergyScmProviderRepository repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(user, repos.getUser());
		assertEquals(host, repos.getHost());

		repository = this.scmManager.makeScmRepository("scm|synergy|" + user + '@' + host);
		repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(user, repos.getUser());
		assertEquals(host, repos.getHost());
	}

	public void testWithDatabase() throws Exception {
		final String database = TestObjectFactory.getRandomString();

		// A single field without '@' is read as the database.
		ScmRepository repository = this.scmManager.makeScmRepository("scm:synergy:" + database);
		SynergyScmProviderRepository repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(database, repos.getDatabase());

		repository = this.scmManager.makeScmRepository("scm|synergy|" + database);
		repos = (SynergyScmProviderRepository)repository.getProviderRepository();

		assertEquals(database, repos.getDatabase());
	}

	/**
	 * The empty cases accept any Exception, while each four-field case, with or without a user,
	 * must throw ScmException specifically.
	 */
	public void testInvalidUrls() {
		try {
			this.scmManager.makeScmRepository("scm:synergy:");
			fail();
		}
		catch (Exception ex) {
			// expected
		}

		try {
			// Four fields after the type is one more than the three the parser accepts.
			this.scmManager.makeScmRepository("scm:synergy:host:database:project:extra");
			fail();
		}
		catch (ScmException ex) {
			// expected
		}
		
		try {
			this.scmManager.makeScmRepository("scm:synergy:user@host:database:project:extra");
			fail();
		}
		catch (ScmException ex) {
			// expected
		}

		
		try {
			this.scmManager.makeScmRepository("scm|synergy|");
			fail();
		}
		catch (Exception ex) {
			// expected
		}

		
		try {
			this.scmManager.makeScmRepository("scm|synergy|host|database|project|extra");
			fail();
		}
		catch (ScmException ex) {
			// expected
		}

		try {
			this.scmManager.makeScmRepository("scm|synergy|user@host|database|project|extra");
			fail();
		}
		catch (ScmException ex) {
			// expected
		}
	}
}
