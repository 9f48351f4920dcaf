/*
 * Checks that HgSshCommandParser accepts hg ssh commands, classifies them and resolves the
 * repository given after -R under the managed hg directory. As in the git tests, the test
 * repository directory is deleted before and after each test. The serve tests parse twice: once
 * with the directory absent, expecting a null path, and again after creating it, expecting that
 * directory. The parser gets the injected UserDao in onSetUp. Commands that do not start with hg
 * are refused outright.
 */
package com.oblavel.codebeamer.scm.ssh;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.scm.ManagedHgConfiguration;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.ssh.ScmCommandWrapper.CommandType;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Tests for hg command parser.
 */
public class HgSshCommandParserTests extends AbstractCodeBeamerTests {

    protected UserDao userDao;

    private HgSshCommandParser parser = new HgSshCommandParser();

    private File basePath;

    private String testRepositoryPath = "project_with_hg_1";

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        parser.setUserDao(userDao);

        ManagedHgConfiguration config = new ManagedHgConfiguration();
        basePath = config.getRepositoryDir();

        // Clears any leftover directory so that the first parse in each serve test sees no
        // repository.
        cleanDummyRepository(testRepositoryPath);
    }

    @Override
    protected void onTearDown() throws Exception {
        super.onTearDown();

        cleanDummyRepository(testRepositoryPath);
    }

    public void testParseServeCommandDefaultSsh() {

        MockHttpServletRequest request = new MockHttpServletRequest();
        // A serve over stdio is classified PULL; the directories before the name are dropped,
        // since the second parse resolves to the name under basePath.
        request.setParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "hg -R repository/git/"
                + testRepositoryPath + " serve --stdio");
        request.setParameter(AbstractSshScmRequestParser.USER_PARAMETER, "bond");

        assertTrue(parser.parse(request));

        assertNotNull(parser.getUser());
        assertEquals(1, parser.getUser().getId().intValue());

        assertNotNull(parser.getCmd());
        assertEquals(SupportedScmType.HG, parser.getCmd().getScmType());
        assertEquals(CommandType.PULL, parser.getCmd().getCommandType());
        assertEquals(null, parser.getCmd().getRepositoryPath());
        assertNotNull(parser.getCmd().getCmdLine());
        // Five entries: hg, -R, the repository, serve and --stdio.
        assertEquals(5, parser.getCmd().getCmdLine().size());

        // make quick test to return the created repository
        File dummyRepo = new File(basePath, testRepositoryPath);
        dummyRepo.mkdirs();

        assertTrue(parser.parse(request));
        assertEquals(dummyRepo, parser.getCmd().getRepositoryPath());
    }

    public void testParseServeOnlyRepoNameSsh() {

        MockHttpServletRequest request = new MockHttpServletRequest();
        // A bare repository name with no directories resolves to the same place as the longer
        // path.
        request.setParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "hg -R " + testRepositoryPath
                + " serve --stdio");
        request.setParameter(AbstractSshScmRequestParser.USER_PARAMETER, "bond");

        assertTrue(parser.parse(request));

        assertNotNull(parser.getUser());
        assertEquals(1, parser.getUser().getId().intValue());

        assertNotNull(parser.getCmd());
        assertEquals(SupportedScmType.HG, parser.getCmd().getScmType());
        assertEquals(CommandType.PULL, parser.getCmd().getCommandType());
        assertEquals(null, parser.getCmd().getRepositoryPath());
        assertNotNull(parser.getCmd().getCmdLine());
        assertEquals(5, parser.getCmd().getCmdLine().size());

        // make quick test to return the created repository
        File dummyRepo = new File(basePath, testRepositoryPath);
        dummyRepo.mkdirs();

        assertTrue(parser.parse(request));
        assertEquals(dummyRepo, parser.getCmd().getRepositoryPath());
    }

    public void testInvalidGitCommand() {

        MockHttpServletRequest request = new MockHttpServletRequest();
        // "hg -v push" names no repository, so the path stays null; it is still accepted as OTHER,
        // with its three words as the command line.
        request.setParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "hg -v push");
        request.setParameter(AbstractSshScmRequestParser.USER_PARAMETER, "unknown-user");

        assertTrue(parser.parse(request));

        assertNull(parser.getUser());

        assertNotNull(parser.getCmd());
        assertEquals(SupportedScmType.HG, parser.getCmd().getScmType());
        assertEquals(CommandType.OTHER, parser.getCmd().getCommandType());
        assertEquals(null, parser.getCmd().getRepositoryPath());
        assertNotNull(parser.getCmd().getCmdLine());
        assertEquals(3, parser.getCmd().getCmdLine().size());
    }

    public void testInvalidOtherCommand() {

        MockHttpServletRequest request = new MockHttpServletRequest();
        // Not hg-prefixed, so parse returns false and leaves both user and command unset.
        request.setParameter(AbstractSshScmRequestParser.COMMAND_PARAMETER, "somecommand serve");
        request.setParameter(AbstractSshScmRequestParser.USER_PARAMETER, "unknown-user");

        assertFalse(parser.parse(request));

        assertNull(parser.getUser());
        assertNull(parser.getCmd());
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    /**
     * Deletes the test directory tree if it exists, ignoring any deletion errors.
     */
    private void cleanDummyRepository(String repositoryName) {
        File dummyRepo = new File(basePath, repositoryName);

        if (dummyRepo.isDirectory()) {
            FileUtils.deleteQuietly(dummyRepo);
        }
    }


}
