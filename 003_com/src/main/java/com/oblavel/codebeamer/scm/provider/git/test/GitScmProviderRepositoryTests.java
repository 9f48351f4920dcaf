/*
 * Checks how Git repository descriptors are built and parsed in three ways: directly through the
 * GitScmProviderRepository constructor, from a path via the provider's makeScmUrl, and from SCM
 * URL strings through the ScmManager. Most tests pass a URL to the private testUrl helper. It
 * prefixes "scm:git" when needed, validates the string, builds the repository and checks its type
 * and string form. It then returns the Git-specific repository so the test can assert protocol,
 * user, password, host, path and port. The ScmManager must be injected through setScmManager
 * before onSetUp runs, because onSetUp looks up the Git provider from it.
 */
package com.oblavel.codebeamer.scm.provider.git.test;

import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.git.AbstractGitScmProvider;
import com.oblavel.codebeamer.scm.provider.git.GitScmProviderRepository;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

public class GitScmProviderRepositoryTests extends AbstractCodeBeamerTests {
    private ScmManager scmManager;
    private ScmProvider provider;

    public void setScmManager(ScmManager scmManager) {
        this.scmManager = scmManager;
    }

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        // Only testScmURL uses this provider; the other tests go through scmManager or the
        // constructor.
        provider = scmManager.getProviderByType("git");
    }

    public void testDryRun() throws Exception {
        String path, host;
        GitScmProviderRepository repository;

        // Test case 1: file repository:
        path = "c:\\Development\\src\\repositories\\git_repo";
        // A file-transport descriptor with no host and port -1; the path must come back unchanged,
        // backslashes included, and user and password stay null.
        repository = new GitScmProviderRepository(path, AbstractGitScmProvider.GitTransportType.FILE.getTypeName(), null, null, null, -1);
        assertEquals(AbstractGitScmProvider.GitTransportType.FILE.getTypeName(), repository.getProtocolName());
        assertNull(repository.getHost());
        assertEquals(path, repository.getPath());
        assertNull(repository.getUser());
        assertNull(repository.getPassword());
        
        // Test case 2: TCP/IP repository:
        host = "github.com";
        path = "unclebob/fitnesse.git";
        // With a host given, both the host and the relative path are kept exactly as passed.
        repository = new GitScmProviderRepository(path, AbstractGitScmProvider.GitTransportType.GIT.getTypeName(), null, null, host, -1);
        assertEquals(AbstractGitScmProvider.GitTransportType.GIT.getTypeName(), repository.getProtocolName());
        assertEquals(host, repository.getHost());
        assertEquals(path, repository.getPath());
        assertNull(repository.getUser());
        assertNull(repository.getPassword());
    }

	public void testScmURL() throws Exception {
        // Test a Windows local path:
		String url1 = provider.makeScmUrl("c:\\Development\\src\\repositories\\git_repo", AbstractGitScmProvider.GitTransportType.FILE.getTypeName(), "", null, "", -1, "");
		// url1 already starts with "scm:git", so testUrl uses it as is; the expected string form
		// is the same URL without the "scm:" prefix.
		GitScmProviderRepository repo = testUrl(url1, "file://c:/Development/src/repositories/git_repo");
        assertEquals("scm:git:file://c:/Development/src/repositories/git_repo", url1);
		assertEquals("file", repo.getProtocolName());
		assertNull(repo.getUser());
		assertNull(repo.getHost());
		assertEquals("c:/Development/src/repositories/git_repo", repo.getPath());
    }

    public void testParseRemoteConnectionWithoutUsername() throws Exception {
        String host = "github.com";
        String url = "http://"+ host +"/unclebob/fitnesse.git";
        // The URL has no user part, so the string form must equal the input and only the host is
        // checked.
        GitScmProviderRepository repository = testUrl(url, url);
        assertEquals(host, repository.getHost());
    }

	public void testParseRemoteConnectionWithoutPort() throws Exception {
		// The user part before '@' contains no ':', so the user is parsed and the password stays
		// null; with no port in the URL, getPort must return DEFAULT_PORT.
		String url = "http://jane.doe@github.com/unclebob/fitnesse.git";
		GitScmProviderRepository repo = testUrl(url, url);
		assertEquals(AbstractGitScmProvider.GitTransportType.HTTP.getTypeName(), repo.getProtocolName());
		assertEquals("jane.doe", repo.getUser());
        assertNull(repo.getPassword());
		assertEquals("github.com", repo.getHost());
		assertEquals("unclebob/fitnesse.git", repo.getPath());
		assertEquals(GitScmProviderRepository.DEFAULT_PORT, repo.getPort());
	}

    public void testParseRemoteConnectionWithPort() throws Exception {
        // The port after the host, 9419, is parsed into getPort, and the path following it is kept
        // without a leading slash.
        String url = "http://jane.doe@github.com:9419/unclebob/fitnesse.git";
        GitScmProviderRepository repo = testUrl(url, url);
        assertEquals(AbstractGitScmProvider.GitTransportType.HTTP.getTypeName(), repo.getProtocolName());
        assertEquals("jane.doe", repo.getUser());
        assertNull(repo.getPassword());
        assertEquals("github.com", repo.getHost());
        assertEquals("unclebob/fitnesse.git", repo.getPath());
        assertEquals(9419, repo.getPort());
    }

	/** Unix systems allow local repositories: */
    public void testParseLocalUnixConnection() throws Exception {
        // The third slash starts an absolute path: no host is parsed and the path keeps its
        // leading '/'.
        final String url = "file:///home/git";
        GitScmProviderRepository repo = testUrl(url, url);
        assertEquals("file", repo.getProtocolName());
        assertNull(repo.getUser());
        assertNull(repo.getHost());
        assertEquals("/home/git", repo.getPath());
    }

    /** While Unix allows local repositories, we expects a user to use file:// for local paths: */
    public void testParseLocalWindowsConnection() throws Exception {
        final String url = "file://C:/home/git";
        final String urlResult = "file://C:/home/git";
        GitScmProviderRepository repo = testUrl(url, urlResult, ':');
        assertEquals(AbstractGitScmProvider.GitTransportType.FILE.getTypeName(), repo.getProtocolName());
        assertNull(repo.getUser());
        assertNull(repo.getHost());
        assertEquals("C:/home/git", repo.getPath());
    }

    private GitScmProviderRepository testUrl(String url, String expectedUrl, char delimiter, int nbErrorMessages) throws Exception {
        String urlTovalidate = url.startsWith("scm:git") ? url  : "scm:git" + delimiter + url;
        scmManager.validateScmRepository(urlTovalidate);
        final ScmRepository repository = scmManager.makeScmRepository(urlTovalidate);
        assertNotNull("ScmManager.makeScmRepository() returned null", repository);
        assertNotNull("The provider repository was null.", repository.getProviderRepository());
        assertTrue("The SCM Repository isn't a " + GitScmProviderRepository.class.getName() + ".", repository.getProviderRepository() instanceof GitScmProviderRepository);
        // The string form must be "git:" followed by expectedUrl, which in these tests is the
        // validated string minus its "scm:" prefix.
        assertEquals("git:" + expectedUrl, repository.toString());
        return (GitScmProviderRepository) repository.getProviderRepository();
    }

	/**
	 * Defaults the delimiter to ':'.
	 */
	private GitScmProviderRepository testUrl(String url, String urlResult) throws Exception {
		return testUrl(url, urlResult, ':', 0);
	}

	private GitScmProviderRepository testUrl(String url, String urlResult, char delimiter) throws Exception {
		return testUrl(url, urlResult, delimiter, 0);
	}
}
