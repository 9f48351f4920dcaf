package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Artifacts of the types with DAO extensions come from the artifact DAO as their types' DTOs, and a saved query
 * keeps its cbQL and is found by the query picker's finder.
 */
class TypedArtifactsTest extends ArtifactsTestBase {

	private static TrackerDto createTracker(ProjectDto project, String name) throws Exception {
		TrackerDto tracker = new TrackerDto();
		tracker.setProject(project);
		tracker.setName(name);
		tracker.setKeyName(name.substring(0, 3).toUpperCase());
		tracker.setType(TrackerTypeDto.TASK);
		((TrackerManager) getBean("trackerManager")).create(admin(), tracker, null);
		return tracker;
	}

	@Test
	void inboxOfATrackerComesWithItsTracker() throws Exception {
		TrackerDto tracker = createTracker(createProject("Mail"), "Requests");
		InboxDto inbox = new InboxDto();
		inbox.setTypeId(Integer.valueOf(3));
		inbox.setName("requests@example.org");
		inbox.setProject(tracker.getProject());
		inbox.setParent(tracker);
		inbox.setOwner(admin());
		InboxDao inboxes = (InboxDao) getBean("inboxDao");
		inboxes.create(inbox);

		assertInstanceOf(TrackerDto.class, ((ArtifactDao) getBean("artifactDao")).findById(tracker.getId()));
		InboxDto found = inboxes.findById(inbox.getId());
		assertEquals("requests@example.org", found.getName());
		assertInstanceOf(TrackerDto.class, found.getParent());
	}

	@Test
	void inboxIsWritableForTheSystemAdministratorOnly() throws Exception {
		TrackerDto tracker = createTracker(createProject("Post"), "Letters");
		InboxDto inbox = new InboxDto();
		inbox.setTypeId(Integer.valueOf(3));
		inbox.setName("letters@example.org");
		inbox.setProject(tracker.getProject());
		inbox.setParent(tracker);
		inbox.setOwner(admin());
		((InboxDao) getBean("inboxDao")).create(inbox);
		UserDto reader = new UserDto();
		reader.setName("reader");
		reader.setPassword("pw-reader");
		reader.setEmail("reader@example.org");
		((UserDao) getBean("userDao")).create(reader);

		ArtifactDao artifacts = (ArtifactDao) getBean("artifactDao");
		assertTrue(artifacts.findById(admin(), inbox.getId()).isWritable());
		assertFalse(artifacts.findById(reader, inbox.getId()).isWritable());
	}

	@Test
	void savedQueryKeepsItsCbQLAndThePickerFindsItButNotTrackerQueries() throws Exception {
		TrackerDto tracker = createTracker(createProject("Queries"), "Stories");
		CbQLManager queries = (CbQLManager) getBean("cbQLManager");
		CbQLDto open = new CbQLDto();
		open.setName("Open stories");
		open.setQuery("tracker.id IN (" + tracker.getId() + ")");
		queries.create(admin(), open, new MockHttpServletRequest());
		CbQLDto ofTracker = new CbQLDto();
		ofTracker.setName("Open of the tracker");
		ofTracker.setQuery("tracker.id IN (" + tracker.getId() + ")");
		queries.create(admin(), ofTracker, new MockHttpServletRequest(), tracker, false);

		assertEquals("tracker.id IN (" + tracker.getId() + ")", queries.findById(admin(), open.getId()).getQuery());
		List<String> picked = queries.findQueryByFilter(admin(), "open", null, null, true, true, true, 1, 10).getList().stream()
				.map(ArtifactDto::getName).collect(Collectors.toList());
		assertEquals(List.of("Open stories"), picked);
	}
}
