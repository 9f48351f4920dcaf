package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import com.oblavel.codebeamer.manager.util.ActionData;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Forums: a topic (thread) with a reply in a forum of a project, and the numbers the forum list shows.
 */
class ForumsTest extends ArtifactsTestBase {

	@Test
	void topicWithReply() throws Exception {
		ForumDao forumDao = (ForumDao) getBean("forumDao");
		ForumPostDao forumPostDao = (ForumPostDao) getBean("forumPostDao");
		UserDto admin = admin();
		ProjectDto project = createProject("Forums");

		ForumDto forum = new ForumDto();
		forum.setName("Questions");
		forum.setProject(project);
		((ForumManager) getBean("forumManager")).create(admin, forum, new ActionData<Void>(new MockHttpServletRequest()));

		ForumPostDto topic = new ForumPostDto();
		topic.setForum(forum);
		topic.setSubmitter(admin);
		topic.setSubject("How to start?");
		topic.setDescription("Where is the manual?");
		// A post created without a thread id opens its own thread: afterwards the thread id equals
		// the post's own id.
		forumPostDao.create(topic);
		assertEquals(topic.getId(), topic.getThreadId());

		ForumPostDto reply = new ForumPostDto();
		reply.setForum(forum);
		// A reply joins the topic's thread and names the post it answers.
		reply.setThreadId(topic.getThreadId());
		reply.setReplyToId(topic.getId());
		reply.setSubmitter(admin);
		reply.setSubject("Re: How to start?");
		reply.setDescription("In the wiki.");
		forumPostDao.create(reply);

		List<ForumPostDto> thread = forumPostDao.findAllByThread(admin, topic.getThreadId());
		assertEquals(2, thread.size());
		// The topic comes first in the thread, ahead of its reply.
		assertEquals("Where is the manual?", thread.get(0).getDescription());
		assertEquals(forum.getId(), forumDao.findByThreadId(topic.getThreadId()).getId());

		// The reply count leaves out the opening post: two posts give one reply.
		List<ForumThreadsStatsDto> threadStats = forumPostDao.findThreadsStatsBy(Collections.singletonList(topic.getThreadId()));
		assertEquals(Integer.valueOf(1), threadStats.get(0).getReplies());
		List<ForumStatsDto> forumStats = ((ForumManager) getBean("forumManager")).getForumStatsByProjectAndForum(admin, project,
				Collections.singletonList(forum.getId()));
		// The forum list counts threads and all messages: one thread, two messages.
		assertEquals(Integer.valueOf(1), forumStats.get(0).getThreads());
		assertEquals(Integer.valueOf(2), forumStats.get(0).getMessages());
		// Only a lower bound is asserted for the project's post count.
		assertFalse(forumPostDao.findCountByProjectId(project.getId()) < 2);
	}
}
