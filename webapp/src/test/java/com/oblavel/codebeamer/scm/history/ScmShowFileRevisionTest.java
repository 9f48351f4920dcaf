package com.oblavel.codebeamer.scm.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.manager.ArtifactsTestBase;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * The file revision servlet (/scmShowFileRevision) on a managed Mercurial repository of one commit: a file that the
 * branch does not have is shown as the error of the repository's cat, and no temp file (cbcat*) is left behind.
 */
class ScmShowFileRevisionTest extends ArtifactsTestBase {

	@Test
	void missingFileLeavesNoTempFile() throws Exception {
		ScmRepositoryManager scmRepositoryManager = (ScmRepositoryManager) getBean("scmRepositoryManager");
		ScmRepositoryDto repository = new ScmRepositoryDto();
		repository.setName("shown");
		repository.setProject(createProject("Shown"));
		repository.setCreatedBy(admin());
		repository.setIssueTypeId(TrackerTypeDto.MERCURIAL.getId());
		File dir = new File(scmRepositoryManager.getController("hg").getRepositoryDir(), "shown");
		repository.setRepositoryURL("file://" + dir.getAbsolutePath().replace('\\', '/'));
		scmRepositoryManager.create(admin(), repository);
		Files.writeString(new File(dir, "README").toPath(), "Hello");
		Process hg = new ProcessBuilder("hg", "-y", "--config", "ui.username=Bond <bond@example.com>", "commit", "-A", "-m", "First commit")
				.directory(dir).redirectErrorStream(true).start();
		assertEquals(0, hg.waitFor(), new String(hg.getInputStream().readAllBytes()));

		ScmShowFileRevision servlet = new ScmShowFileRevision();
		servlet.init(new MockServletConfig(context.getServletContext()));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/scmShowFileRevision");
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
		request.setParameter("repositoryId", repository.getId().toString());
		request.setParameter("path", "default/missing.txt");
		MockHttpServletResponse response = new MockHttpServletResponse();
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		List<String> before = Arrays.asList(tmp.list((folder, name) -> name.startsWith("cbcat")));
		servlet.service(request, response);

		assertTrue(response.getContentAsString().contains("missing.txt: no such file"), response.getContentAsString());
		List<String> left = new ArrayList<>(Arrays.asList(tmp.list((folder, name) -> name.startsWith("cbcat"))));
		left.removeAll(before);
		assertEquals(List.of(), left);
	}
}
