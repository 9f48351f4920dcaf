package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.controller.scm.ExternalRepositoryPropertiesCommand;
import com.oblavel.codebeamer.controller.validators.scm.AbstractRepositoryValidator;
import com.oblavel.codebeamer.controller.validators.scm.IRepositoryPropertiesForm;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ant.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.validation.Errors;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A source repository managed by the application (Git, in its repository folder under the install directory): the
 * commits made into it (here with JGit) become the change sets of the repository when its change log is read, and a
 * later commit is added by the next read.
 */
class ScmRepositoryChangeSetsTest extends ArtifactsTestBase {

	/** A commit made the given minutes ago. */
	private static RevCommit commit(Git git, String file, String content, String message, int minutesAgo) throws Exception {
		Files.write(new File(git.getRepository().getWorkTree(), file).toPath(), content.getBytes(StandardCharsets.UTF_8));
		git.add().addFilepattern(file).call();
		PersonIdent tester = new PersonIdent("Tester", "tester@example.org", new Date(System.currentTimeMillis() - minutesAgo * 60000L), TimeZone.getDefault());
		return git.commit().setMessage(message).setAuthor(tester).setCommitter(tester).call();
	}

	@Test
	void commitsBecomeChangeSets() throws Exception {
		ScmRepositoryManager scmRepositoryManager = (ScmRepositoryManager) getBean("scmRepositoryManager");
		ScmChangeSetDao scmChangeSetDao = (ScmChangeSetDao) getBean("scmChangeSetDao");
		UserDto admin = admin();
		ProjectDto project = createProject("Source");

		// a managed repository, as the repository settings of a project make it
		ScmRepositoryDto repository = new ScmRepositoryDto();
		repository.setName("sample");
		repository.setProject(project);
		repository.setCreatedBy(admin);
		repository.setIssueTypeId(TrackerTypeDto.GIT.getId());
		File dir = new File(scmRepositoryManager.getController("git").getRepositoryDir(), "sample");
		repository.setRepositoryURL("file://" + dir.getAbsolutePath().replace('\\', '/'));
		scmRepositoryManager.create(admin, repository);
		assertEquals(repository.getId(), scmRepositoryManager.findByProjectAndName(admin, project.getId(), "sample").getId());

		Git git = Git.open(dir);
		RevCommit first = commit(git, "README.txt", "Hello", "First commit", 2);
		scmRepositoryManager.scanChangeLog(repository, null, null, true);
		ScmChangeSetDto firstChangeSet = scmChangeSetDao.findByRevision(admin, repository.getId(), first.getName());
		assertNotNull(firstChangeSet);
		assertEquals("First commit", firstChangeSet.getDescription().trim());

		RevCommit second = commit(git, "README.txt", "Hello again", "Second commit", 1);
		scmRepositoryManager.scanChangeLog(repository, null, null, true);
		List<ScmChangeSetDto> changeSets = scmChangeSetDao.findChangeSetPage(admin, repository.getId(), null, null, null, null, null, null, null, 0, 10).getList();
		assertEquals(2, changeSets.size());
		assertEquals(second.getName(), changeSets.get(0).getRevision());
	}

	/** The "#" password of a repository form stands for the stored password of the signed-in user, not of another account. */
	@Test
	void storedPasswordOnlyOfTheSignedInUser() throws Exception {
		UserDto other = new UserDto();
		other.setName("committer");
		other.setPassword("pw-committer");
		other.setFirstName("committer");
		other.setLastName("Tester");
		other.setEmail("committer@example.com");
		((UserDao) getBean("userDao")).create(other);

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("userData", admin());
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			var validator = new AbstractRepositoryValidator() {
				@Override
				protected void doValidate(IRepositoryPropertiesForm form, Errors errors) {
				}

				Pair<String, String> credentials(String user) {
					ExternalRepositoryPropertiesCommand form = new ExternalRepositoryPropertiesCommand();
					form.setUser(user);
					form.setPassword("#");
					return getUserAndPassword(form);
				}
			};
			assertEquals(admin().getName(), validator.credentials("1").getKey());
			assertEquals(Pair.of(other.getId().toString(), "#"), validator.credentials(other.getId().toString()));
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/** A process the repository tasks launch (as the svn task does) searches the path the application computed. */
	@Test
	void launchedProcessGetsTheComputedPath() throws Exception {
		File dir = Files.createTempDirectory("bin").toFile();
		ExePaths.add(0, dir);
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Execute execute = new Execute(new PumpStreamHandler(output));
			execute.setEnvironment(new Environment().getVariables());
			execute.setCommandline(new String[] { "sh", "-c", "echo \"$PATH\"" });
			execute.execute();
			assertEquals(ExePaths.getPath(), output.toString(StandardCharsets.UTF_8).trim());
		} finally {
			ExePaths.getPathList().remove(dir);
		}
	}
}
