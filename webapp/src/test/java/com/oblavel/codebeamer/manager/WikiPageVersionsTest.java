package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.dao.impl.ArtifactFileDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Wiki pages and their versions: a changed page gets a new version, and both versions stay readable.
 */
class WikiPageVersionsTest extends ArtifactsTestBase {

	@Test
	void changedPageKeepsBothVersions() throws Exception {
		WikiPageManager wikiPageManager = (WikiPageManager) getBean("wikiPageManager");
		UserDto admin = admin();
		ProjectDto project = createProject("Wiki versions");

		WikiPageDto page = new WikiPageDto(project, WikiPageManager.PROJECT_WIKIPAGE);
		page.setName("Release notes");
		wikiPageManager.create(admin, page, "First draft", null);

		WikiPageDto changed = wikiPageManager.findById(admin, page.getId());
		wikiPageManager.update(admin, changed, "Second draft", null);

		assertEquals(Integer.valueOf(2), wikiPageManager.findById(admin, page.getId()).getVersion());
		assertEquals("First draft", wikiPageManager.download(admin, page, Integer.valueOf(1), null));
		assertEquals("Second draft", wikiPageManager.download(admin, page, Integer.valueOf(2), null));
		List<WikiPageDto> history = wikiPageManager.findHistoryByWikiPage(admin, page.getId(), null);
		assertEquals(2, history.size());

		// the contents are kept in the document store under the install directory
		File store = ArtifactFileDaoImpl.getSystemDocRepositoryDir();
		assertTrue(new File(new File(new File(store, String.valueOf(page.getId() / 1000)), String.valueOf(page.getId() % 1000)), "2").isFile(), store.getPath());
	}

	@Test
	void pageKeepsACharacterOutsideTheBasicPlane() throws Exception {
		WikiPageManager wikiPageManager = (WikiPageManager) getBean("wikiPageManager");
		WikiPageDto page = new WikiPageDto(createProject("Wiki emoji"), WikiPageManager.PROJECT_WIKIPAGE);
		page.setName("Greetings");
		wikiPageManager.create(admin(), page, "Hello \uD83D\uDE00", null);
		assertEquals("Hello \uD83D\uDE00", wikiPageManager.download(admin(), page, Integer.valueOf(1), null));
	}
}
