/*
 * Exercises the forum post DAO and binaryContentDao, which stores post attachments. Posts are
 * created, moved between threads, answered, deleted, indexed and counted, and large descriptions
 * and attachments must come back unchanged. Tests that create posts first call
 * prepareDummyForumPostDto, which persists the post's creator, project and forum in that order. A
 * post created without a thread id opens its own thread, so its thread id equals its id; a post
 * created with a thread id joins that thread. The in-clause tests only pass a large id list and
 * pass if nothing throws.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ForumPostDaoTests extends AbstractPersistenceTests {
	/**
	 * Used only to report the length of the large description.
	 */
	private static final Logger logger = Logger.getLogger(ForumPostDaoTests.class);

	/**
	 * Test CRUD operations of <code>ForumPostDaoLocal</code>.
	 *
	 */
	public void testCrud () {
		ForumPostDto post = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(post);

		// The random value is overwritten at once. The checks that follow show the setter turns
		// null and the empty string into an empty string and reduces WWWW to W.
		post.setDescriptionFormat(TestObjectFactory.getRandomEmailAddress());

		post.setDescriptionFormat(null);
		assertEquals("", post.getDescriptionFormat());
		post.setDescriptionFormat("");
		assertEquals("", post.getDescriptionFormat());

		post.setDescriptionFormat("WWWW");
		assertEquals("W", post.getDescriptionFormat());

		forumPostDao.create(post);
		// The post had no thread id when it was created, so it must now head its own thread. The
		// bean comparisons leave out forum and binaryStream.
		ForumPostDto post2 = forumPostDao.findById(post.getId());
		assertNotNull(post2.getId());

		// a new thread
		assertEquals(post2.getId(), post2.getThreadId());

		// fetch again
		assertBeanEquals(post, post2, new String[] {"forum", "binaryStream"});

		// now change something
		Integer threadId = new Integer(2);
		post.setDescription("This is the changed content of this post. This will be even moved to a separate thread.");
		// Only the move to thread 2 and the changed text are written; the description set
		// afterwards stays local until the next update.
		post.setThreadId(threadId);
		forumPostDao.update(post);
		post.setDescription("My description");

		// let's make a new post in the new thread
		post.setThreadId(null);
		// Clearing the id and the thread id makes create insert a second row that opens a new
		// thread.
		post.setId(null);
		forumPostDao.create(post);
		assertNotNull(post.getId());
		assertEquals(post.getId(), post.getThreadId());

		ForumPostDto post3 = forumPostDao.findById(post.getId());
		assertNotNull(post3.getId());
		assertBeanEquals(post, post3, new String[] {"forum", "binaryStream"});
		ForumPostDto forum3 = forumPostDao.findById(post.getId());
		assertBeanEquals(post, forum3, new String[] {"forum", "binaryStream"});
		forumPostDao.update(post);

		ForumPostDto post4 = forumPostDao.findById(post.getId());
		assertNotNull(post4.getId());
		assertBeanEquals(post, post4, new String[] {"forum", "binaryStream"});

		// now let's answer within the same thread
		post4.setReplyToId(post4.getId());
		post4.setSubject("my answer");
		// Creating post4 again gives it a new id but keeps its thread id, so the stored answer
		// joins the same thread without heading it.
		forumPostDao.create(post4);

		ForumPostDto post5 = forumPostDao.findById(post4.getId());
		assertNotNull(post5.getId());
		assertEquals(post4.getThreadId(), post5.getThreadId());
		assertFalse(post5.getId().equals(post5.getThreadId()));

		// delete
		forumPostDao.delete(post.getId());
		// The id deleted here belongs to the second post created, because create assigned post a
		// new id after setId(null).
		assertNull(forumPostDao.findById(post.getId()));
	}
	
	public void testLargeComment() {
		ForumPostDto post = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(post);

		String largeString = TestObjectFactory.getLargeAsciiString();
		logger.info("Large string length: " + NumberFormat.getInstance().format(largeString.length()));
		post.setDescription(largeString);
		forumPostDao.create(post);
		ForumPostDto foundPost = forumPostDao.findById(post.getId());
		
		String postDescription = post.getDescription();
		String foundPostDescription = foundPost.getDescription();
		
		// Lengths are compared before content, so a shortened description shows up as a length
		// mismatch.
		assertEquals(postDescription.length(), foundPostDescription.length());
		assertEquals(postDescription, foundPostDescription);
		
	}

	public void testBigAttachments() throws Exception {
		ForumPostDto post = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(post);
		forumPostDao.create(post);

		ForumPostDto foundPost = forumPostDao.findById(post.getId());
		assertNotNull(foundPost);
		
		byte[] dummyContent = TestObjectFactory.createBigData();
		BinaryStreamDto blobStream = BinaryStreamDtoHelper.createFromBytes(dummyContent);

		foundPost.setAttachmentFileName("TmpFileName.dat");
		foundPost.setAttachmentMimeType("application/octet-stream");
		foundPost.setDescriptionFormat("W");
		forumPostDao.update(foundPost);
		// The metadata is saved through the post DAO and the bytes separately through
		// binaryContentDao. copyAttachmentById then writes them to a temporary file whose size
		// must equal the source length.
		binaryContentDao.saveForumPostBlob(foundPost, blobStream);

		File attachmentFile = File.createTempFile("codebeamer", ".dat");
		forumPostDao.copyAttachmentById(foundPost.getId(), attachmentFile);
		assertTrue(attachmentFile.exists());
		assertEquals(dummyContent.length, attachmentFile.length());

		// The buffer holds 1024*1024 bytes, and Arrays.equals also compares lengths. The check
		// therefore holds only when createBigData returns exactly that many bytes and a single
		// read fills the buffer.
		byte[] retrievedBlob = new byte[1024 * 1024];
		FileInputStream fis = new FileInputStream(attachmentFile);		

		fis.read(retrievedBlob);
		fis.close();
		attachmentFile.delete();
		assertTrue(Arrays.equals(dummyContent, retrievedBlob));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The blob is loaded twice, each time through a freshly fetched post, to show it can be
        // read more than once; reset empties the output stream between the two reads.
        ForumPostDto foundPost2 = forumPostDao.findById(foundPost.getId());
		blobStream = binaryContentDao.loadForumPostBlob(foundPost2);
		Common.copyStream(blobStream.getInputStream(), outputStream);
		assertTrue(Arrays.equals(dummyContent, outputStream.toByteArray()));

		outputStream.reset();

        ForumPostDto foundPost3 = forumPostDao.findById(foundPost.getId());
		blobStream = binaryContentDao.loadForumPostBlob(foundPost3);
		Common.copyStream(blobStream.getInputStream(), outputStream);

		assertTrue(Arrays.equals(dummyContent, outputStream.toByteArray()));
	}

	/**
	 * We test here some of finders of <code>ForumPostDaoLocal</code>.
	 *
	 */
	public void testFinders () {
		// A null id gives null for single lookups and an empty, non-null list for the list lookup.
		assertNull(forumPostDao.findById((Integer) null));
		assertNull(forumPostDao.findById(null, (Integer) null));
		List posts = forumPostDao.findById(null, (List) null);

		assertNotNull(posts);
		assertTrue(posts.isEmpty());

		ForumPostDto post = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(post);
		forumPostDao.create(post);

		posts = forumPostDao.findAllByThread(null, post.getThreadId());
		assertTrue(posts.size() > 0);
		for (Iterator it = posts.iterator(); it.hasNext ();) {
			assertEquals(post.getThreadId(), ((ForumPostDto) it.next()).getThreadId());
		}

		posts = forumPostDao.findAllByForum(null, post.getForum().getId());
		assertTrue(posts.size() > 0);
		for (Iterator it = posts.iterator(); it.hasNext ();) {
			assertEquals(post.getForum().getId(), ((ForumPostDto) it.next()).getForum().getId());
		}
		
		// The project was created for this post alone, so it must hold exactly one post.
		assertEquals(1, forumPostDao.findCountByProjectId(post.getForum().getProject().getId()).intValue());
	}

	public void testIndexing() {
		List posts = forumPostDao.findNotIndexed(false);
		// Marking all currently unindexed posts first leaves the newly created post as the only
		// one that findNotIndexed(true) returns.
		forumPostDao.setIndexed(posts, true);

		// now we make a new one...
		ForumPostDto post = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(post);
		forumPostDao.create(post);

		// not indexed entries
		posts = forumPostDao.findNotIndexed(false);
		assertFalse(posts.isEmpty());
		posts = forumPostDao.findNotIndexed(true);
		assertEquals(1, posts.size());
		forumPostDao.setIndexed(posts, true);

		// do we have still one?
		posts = forumPostDao.findNotIndexed(false);
		// findNotIndexed(false) stays non-empty after the post is marked indexed, while
		// findNotIndexed(true) drops from one to zero; the test relies on this difference between
		// the two flags.
		assertFalse(posts.isEmpty());
		posts = forumPostDao.findNotIndexed(true);
		assertEquals(0, posts.size());

		// reindex all
		forumPostDao.setAllUnIndexed();
		// After setAllUnIndexed, findNotIndexed(true) returns posts again.
		posts = forumPostDao.findNotIndexed(true);
		assertFalse(posts.isEmpty());
	}

	public void testIndexedInClauseLimit() {
		forumPostDao.setIndexed(TestObjectFactory.getLargeIdList(), true);
	}

	public void testFindByIdInClauseLimit() {
		forumPostDao.findById(null, TestObjectFactory.getLargeIdList());
	}

	public void testEmptyDescription() {
		ForumPostDto post = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(post);
		post.setDescription("");
		forumPostDao.create(post);
	}

	public void testIdGeneration() {
		ForumPostDto forumPost = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(forumPost);
		ForumPostDto forumPost2 = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(forumPost2);

		forumPostDao.create(forumPost);
		forumPostDao.create(forumPost2);

		// Two creates in a row must get consecutive ids n and n+1, and both must be at least
		// AbstractDatabaseProvider.FIELD_MIN_ID.
		assertEquals(forumPost.getId().intValue() + 1, forumPost2.getId().intValue());
		assertTrue("Id is to small:" + forumPost.getId() + " should be at least " + AbstractDatabaseProvider.FIELD_MIN_ID, forumPost.getId().intValue() >= AbstractDatabaseProvider.FIELD_MIN_ID.intValue());
		assertTrue("Id is to small:" + forumPost2.getId() + " should be at least " + AbstractDatabaseProvider.FIELD_MIN_ID, forumPost2.getId().intValue() >= AbstractDatabaseProvider.FIELD_MIN_ID.intValue());
	}

	public void testThreadStatistics() throws Exception {
		ForumPostDto forumPost = TestObjectFactory.createForumPost();
		prepareDummyForumPostDto(forumPost);
		forumPostDao.create(forumPost);

		assertNotNull(forumPost.getThreadId());
		// Statistics are requested for one thread id, so exactly one entry with that id comes
		// back, with zero replies for a post that opened its thread.
		List<ForumThreadsStatsDto> stats = forumPostDao.findThreadsStatsBy(Arrays.asList(forumPost.getThreadId()));
		assertEquals(1, stats.size());
		ForumThreadsStatsDto stat = stats.get(0);
		assertEquals(forumPost.getThreadId(), stat.getId());
		assertEquals("No replies yet", 0, stat.getReplies().intValue());
		final Date lastPost = stat.getLastPost();
		assertTrue("last-post is very recent:" + lastPost,
				lastPost != null && lastPost.getTime() - System.currentTimeMillis() < 500);

		// create a reply in the future
		ForumPostDto reply = new ForumPostDto();
		reply.setReplyToId(forumPost.getId());
		reply.setSubject("my answer");
		reply.setForum(forumPost.getForum());
		// The reply is dated 100000 ms ahead. If the first post was at time T, the thread's
		// last-post time must move to about T plus 100 seconds, be close to the reply date and
		// exceed the earlier value, and the reply count becomes one.
		Date dateInFuture = new Date(System.currentTimeMillis() + 100000);
		reply.setSubmittedAt(dateInFuture);
		reply.setThreadId(forumPost.getThreadId());
		forumPostDao.create(reply);

		stats = forumPostDao.findThreadsStatsBy(Arrays.asList(forumPost.getThreadId()));
		assertEquals(1, stats.size());
		ForumThreadsStatsDto stat2 = stats.get(0);
		assertEquals(forumPost.getThreadId(), stat2.getId());
		assertEquals("1 reply", 1, stat2.getReplies().intValue());
		Date lastPost2 = stat2.getLastPost();
		assertTrue("last-post is very recent:" + lastPost2,
				lastPost2 != null && lastPost2.getTime() - dateInFuture.getTime() < 500);
		assertTrue("last-post is newer than before", (lastPost2.getTime() > lastPost.getTime()));
	}

	/**
	 * Persists the creator, then the project, then the forum, because each refers to the one
	 * before. The user and the project are added to the inherited garbage list; the forum is not.
	 */
	public void prepareDummyForumPostDto(ForumPostDto post) {
		ForumDto forum = post.getForum();
		ProjectDto project = forum.getProject();
		UserDto user = project.getCreatedBy();

		userDao.create(user);
		garbage.add(user);
		projectDao.create(project);
		garbage.add(project);
		forumDao.create(forum);
		post.setForum(forum);
	}
}
