package com.oblavel.codebeamer.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.manager.ArtifactsTestBase;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The search index (Lucene under the install directory): a full indexing takes in a new wiki page, and a
 * search of a word of its text finds it.
 */
class SearchIndexTest extends ArtifactsTestBase {

	@Test
	void fullIndexingMakesANewWikiPageSearchable() throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName("Search index");
		((ProjectManager) getBean("projectManager")).create(admin(), project, new ActionData<Void>(new MockHttpServletRequest()));
		WikiPageDto page = new WikiPageDto(project, WikiPageManager.PROJECT_WIKIPAGE);
		page.setName("Glossary");
		((WikiPageManager) getBean("wikiPageManager")).create(admin(), page, "The flux capacitor needs quarkonium", null);

		// the indexing takes what changed before its start; the database driver stores whole seconds
		Thread.sleep(1100);
		getBean(EntityIndexer.class).indexAll();
		IndexSearcherFactory.refresh();

		SearchManager searchManager = getBean(SearchManager.class);
		List<Integer> found = searchManager.search("quarkonium", WikiPageDto.class, new String[] { Fields.TEXT }, null, Fields.WIKI_ID);
		assertEquals(List.of(page.getId()), found);
		assertTrue(searchManager.search("nonexistentword", WikiPageDto.class, new String[] { Fields.TEXT }, null, Fields.WIKI_ID).isEmpty());
	}

	@Test
	void anIndexDirectoryWithoutCommitIsIndexedInFull() throws Exception {
		// a search before the first indexing leaves an empty index directory behind
		FileUtils.deleteDirectory(EntityIndexer.getIndexDir());
		assertThrows(IOException.class, IndexSearcherFactory::acquireIndexSearcher);
		assertTrue(EntityIndexer.getIndexDir().isDirectory());

		EntityIndexer indexer = getBean(EntityIndexer.class);
		Date start = new Date();
		indexer.indexAll();
		Date fullRun = indexer.getLastFullIndexingAt();
		assertTrue(fullRun != null && !fullRun.before(start), "last full indexing: " + fullRun);
		assertTrue(indexer.isIncrementalIndexing());
	}

	@Test
	void entityLabelsHaveTheirPropertiesToFields() {
		// the configured collector merges [EntityLabelIndexer]name into the labels' list
		getBean(PropertiesToFieldsCollector.class);
		List<PropertyFieldAssignment> assignments = new PropertiesToFieldsCollector().getPropertiesToFieldsForDto(EntityLabelDto.class);
		assertEquals(1, assignments.size(), assignments.toString());
		assertEquals("name", assignments.get(0).getProperty());
	}
}
