/*
 * Checks how SshRequestProcessor answers Mercurial commands sent over SSH, using the project,
 * admin user and managed HG repository that the base class builds in onSetUp. Each test puts the
 * raw command line and a user into request parameters, calls service, and reads the reply in the
 * form exit code, one space, then text. Code 0 means the command was accepted and the text is the
 * rewritten hg command line. Code 1 means it was refused and the text is the denial message. The
 * expected rewrite adds a --config entry carrying the granted permission and single-quotes the
 * full repository path.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.test.MockObjectFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class HgSshRequestProcessorTests extends SshRequestProcessorTests {

	/**
	 * The path given after -R is not the managed repository's name. The expected text is the one
	 * checkPermission returns when no project preferences match the repository, and its "pull"
	 * ending shows that serve --stdin is classed as PULL.
	 */
	public void testHgInvalidServe() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// $ ssh -p 2000 -l admin localhost hg -R /repositories/myproject.git serve --stdin
		request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "hg -R /repositories/myproject.git serve --stdin");
		request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, user.getName());
		sshRequestProcessor.service(request, response);
		String content = response.getContentAsString();
		assertNotNull(content);
		assertEquals("1 No permission or repository not exists to pull source code", content);
	}

	/**
	 * An unknown user gets the same reply as an unknown repository, because checkPermission
	 * returns that message whenever either the user or the matching preferences are null.
	 */
	public void testHgValidServeByInvalidUser() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// $ ssh -p 2000 -l unknown localhost "hg -R repositoryPath serve --stdin"
		request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "hg -R " + repositoryName + " serve --stdin");
		request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, "unknown");
		sshRequestProcessor.service(request, response);
		String content = response.getContentAsString();
		assertNotNull(content);
		assertEquals("1 No permission or repository not exists to pull source code", content);
	}

	/**
	 * The command names the repository only by its directory name, yet the reply has the full
	 * repositoryPath, so the rewrite swaps the bare name for the absolute location. scm_commit
	 * appears because the fixture user passes the scm_commit check.
	 */
	public void testHgValidServe() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// $ ssh -p 2000 -l admin localhost "hg -R repositoryPath serve --stdin"
		request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "hg -R " + repositoryName + " serve --stdin");
		request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, user.getName());
		sshRequestProcessor.service(request, response);
		String content = response.getContentAsString();
		assertNotNull(content);
		// substring(2) skips the one-digit exit code and the single separator space.
		assertEquals("0", content.substring(0, 1));
		assertEquals("hg --config '" + HgSshCommandParser.GRANTED_PERMISSION_CONFIG + "=" + "scm_commit" + "' -R '" + repositoryPath + "' serve --stdin", content.substring(2));
	}

	/**
	 * Options after the repository are kept in their place: the input ends in "-v clone" and so
	 * does the rewritten line.
	 */
	public void testHgValidOther() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// $ ssh -p 2000 -l admin localhost "hg -R repositoryPath -v clone"
		request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "hg -R " + repositoryName + " -v clone");
		request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, user.getName());
		sshRequestProcessor.service(request, response);
		String content = response.getContentAsString();
		assertNotNull(content);
		assertEquals("0", content.substring(0, 1));
		assertEquals("hg --config '" + HgSshCommandParser.GRANTED_PERMISSION_CONFIG + "=" + "scm_commit" + "' -R '" + repositoryPath + "' -v clone", content.substring(2));
	}

	/**
	 * The user parameter here is the numeric id, not the login name, and the expected reply is the
	 * same as for the name.
	 */
	public void testHgValidServeById() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// $ ssh -p 2000 -l userlId localhost "hg -R repositoryPath serve --stdin"
		request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "hg -R " + repositoryName + " serve --stdin");
		request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, String.valueOf(user.getId()));
		sshRequestProcessor.service(request, response);
		String content = response.getContentAsString();
		assertNotNull(content);
		assertEquals("0", content.substring(0, 1));
		assertEquals("hg --config '" + HgSshCommandParser.GRANTED_PERMISSION_CONFIG + "=" + "scm_commit" + "' -R '" + repositoryPath + "' serve --stdin", content.substring(2));
	}

	@Override
	protected String getType() {
		return "HG";
	}

	@Override
	protected String getRepositoryName() {
		// The base name is the project name, a dot and "hg". Spaces become underscores, so "My
		// Project.hg" turns into "My_Project.hg", which is one token the command tokenizer won't
		// split.
		String name = super.getRepositoryName();
		return name != null ? name.replace(" ", "_") : "hg_test_repository";
	}
}
