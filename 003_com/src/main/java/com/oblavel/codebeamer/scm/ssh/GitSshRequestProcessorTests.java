/*
 * Sends git ssh commands through the shared sshRequestProcessor and checks the text it writes to
 * the response. The body starts with a status digit. A "0" means the command is allowed and is
 * followed by a space and the command rewritten to the repository's absolute path. A "1" means it
 * is refused and is followed by a space and a message. The user, repositoryName, repositoryPath
 * and processor come from SshRequestProcessorTests, and getType overrides that base class's hook
 * with "GIT".
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.test.MockObjectFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Tests for git ssh command.
 */
public class GitSshRequestProcessorTests extends SshRequestProcessorTests {

    /**
     * Uses a repository name other than the fixture's, so the push is expected to be refused with
     * status 1.
     */
    public void testGitInvalidPush() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER,
                "git-receive-pack '/repositories/myproject.git'");
        request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, user.getName());

        sshRequestProcessor.service(request, response);
        String content = response.getContentAsString();

        assertNotNull(content);
        assertEquals("1 No permission or repository not exists to push changes to source code", content);
    }

    /**
     * The repository is valid but the user name is unknown, which yields the same refusal text as
     * a missing repository.
     */
    public void testGitValidPushByInvalidUser() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "git-receive-pack '/" + repositoryName
                + "'");
        request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, "unknown");

        sshRequestProcessor.service(request, response);
        String content = response.getContentAsString();

        assertNotNull(content);
        assertEquals("1 No permission or repository not exists to push changes to source code", content);
    }

    /**
     * A refused pull carries its own message, distinct from the push refusal.
     */
    public void testGitInvalidPull() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER,
                "git-upload-pack '/repositories/myproject.git'");
        request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, user.getName());

        sshRequestProcessor.service(request, response);
        String content = response.getContentAsString();

        assertNotNull(content);
        assertEquals("1 No permission or repository not exists to pull source code", content);
    }

    /**
     * The client sends "/" plus the repository name, and the reply replaces it with the full
     * repositoryPath in single quotes.
     */
    public void testGitValidPush() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "git-receive-pack '/" + repositoryName
                + "'");
        request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, user.getName());

        sshRequestProcessor.service(request, response);
        String content = response.getContentAsString();

        assertNotNull(content);
        // substring(2) below skips the status digit and the space after it.
        assertEquals("0", content.substring(0, 1));
        assertEquals("git-receive-pack '" + repositoryPath + "'", content.substring(2));
    }

    public void testGitValidPull() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "git-upload-pack '/" + repositoryName + "'");
        request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, user.getName());

        sshRequestProcessor.service(request, response);
        String content = response.getContentAsString();

        assertNotNull(content);
        assertEquals("0", content.substring(0, 1));
        assertEquals("git-upload-pack '" + repositoryPath + "'", content.substring(2));
    }

    /**
     * git-upload-archive is neither pull nor push, yet it is still accepted with status 0 and
     * rewritten like the others.
     */
    public void testGitValidOther() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "git-upload-archive '/" + repositoryName
                + "'");
        request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, user.getName());

        sshRequestProcessor.service(request, response);
        String content = response.getContentAsString();

        assertNotNull(content);
        assertEquals("0", content.substring(0, 1));
        assertEquals("git-upload-archive '" + repositoryPath + "'", content.substring(2));
    }

    /**
     * The user parameter may also carry the numeric user id instead of the name.
     */
    public void testGitValidPushById() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.addParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "git-receive-pack '/" + repositoryName
                + "'");
        request.addParameter(AbstractSshScmRequestParser.USER_PARAMETER, String.valueOf(user.getId()));

        sshRequestProcessor.service(request, response);
        String content = response.getContentAsString();

        assertNotNull(content);
        assertEquals("0", content.substring(0, 1));
        assertEquals("git-receive-pack '" + repositoryPath + "'", content.substring(2));
    }

    @Override
    protected String getType() {
        return "GIT";
    }

}
