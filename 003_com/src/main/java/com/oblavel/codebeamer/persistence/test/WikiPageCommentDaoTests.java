/*
 * Tests the wiki page comment DAO against the persistence layer, using the DAOs inherited from the
 * superclass. Each test builds a comment with TestObjectFactory and calls prepareDummy to persist
 * the comment's owners before creating the comment itself. The tests then cover create, find,
 * update and delete, large and empty blobs stored through binaryContentDao, and lookup by wiki
 * page id.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Arrays;
import java.util.List;

import org.springframework.util.FileCopyUtils;

public class WikiPageCommentDaoTests extends AbstractPersistenceTests {

	public void testCrud() {
		WikiPageCommentDto comment = TestObjectFactory.createWikiPageComment();
		prepareDummy(comment);

		// INSERT TEST
		wikiPageCommentDao.create(comment);
		WikiPageCommentDto comment2 = wikiPageCommentDao.findById(comment.getId());
		// The id is read after create, so the DAO is expected to assign it during the insert.
		assertNotNull(comment.getId());
		assertEquals(comment2.getDescription(), comment.getDescription());

		// UPDATE TEST
		comment.setDescription("I couldn't reproduce this issue anymore.");
		comment.setDescriptionFormat("W");
		wikiPageCommentDao.update(comment);
		WikiPageCommentDto comment3 = wikiPageCommentDao.findById(comment.getId());
		// The trailing names are passed to the inherited bean comparison along with the original
		// and reloaded comments.
		assertBeanEquals(comment, comment3, "artifact", "submitter", "binaryStream", "dataLength");

		// DELETE TEST
		wikiPageCommentDao.delete(comment.getSubmitter(), comment.getId());
		// Delete takes the submitter as well as the id, and a later lookup by that id must return
		// null.
		assertNull(wikiPageCommentDao.findById(comment.getId()));
	}

	public void testBigAttachment() throws Exception {
		WikiPageCommentDto comment = TestObjectFactory.createWikiPageComment();
		prepareDummy(comment);

		// Create a dummy blob
		final byte[] dummyContent = TestObjectFactory.createBigData();
		final BinaryStreamDto blobStream = BinaryStreamDtoHelper.createFromBytes(dummyContent);

		wikiPageCommentDao.create(comment);

		// The comment is created first, so the blob is saved against a persisted comment with an
		// id.
		binaryContentDao.saveArtifactCommentBlob(comment, blobStream);
		WikiPageCommentDto comment2 = wikiPageCommentDao.findById(comment.getId());

		byte[] retrievedBlob = FileCopyUtils.copyToByteArray(binaryContentDao.loadArtifactCommentBlob(comment2).getInputStream());
		assertNotNull(retrievedBlob);

		// Checking the lengths first makes a size mismatch visible on its own before the
		// byte-by-byte comparison.
		assertEquals(dummyContent.length, retrievedBlob.length);
		assertTrue(Arrays.equals(dummyContent, retrievedBlob));
	}
	
	public void testEmptyAttachment() {
		WikiPageCommentDto comment = TestObjectFactory.createWikiPageComment();
		prepareDummy(comment);

		wikiPageCommentDao.create(comment);
		
		// case 1: empty content
		binaryContentDao.saveArtifactCommentBlob(comment, BinaryStreamDtoHelper.createEmptyStr());
		
		WikiPageCommentDto comment2 = wikiPageCommentDao.findById(comment.getId());
		assertEquals(comment2.getId(), comment.getId());
		BinaryStreamDto blob2 = binaryContentDao.loadArtifactCommentBlob(comment2);
		// An empty stream is expected to read back with a null input stream, not a zero-length
		// one, as null content is in case 2.
		assertNull(blob2.getInputStream());
		
		// case 2: NULL content
		wikiPageCommentDao.create(comment);
		binaryContentDao.saveArtifactCommentBlob(comment, null);			

		WikiPageCommentDto comment3 = wikiPageCommentDao.findById(comment.getId());
		assertEquals(comment3.getId(), comment.getId());
		BinaryStreamDto blob3 = binaryContentDao.loadArtifactCommentBlob(comment2);
		assertNull(blob3.getInputStream());
	}

	public void testFinders() {
		WikiPageCommentDto comment = TestObjectFactory.createWikiPageComment();
		prepareDummy(comment);

		wikiPageCommentDao.create(comment);

		// find by id
		WikiPageCommentDto comment2 = wikiPageCommentDao.findById(comment.getId());
		assertEquals(comment2.getId(), comment.getId());

		List<WikiPageCommentDto> comments = wikiPageCommentDao.findByWikiPageId(null, comment.getWikiPage().getId());
		// Exactly one result is expected because this test creates only one comment for the
		// freshly created page.
		assertEquals(1, comments.size());
		assertEquals(comments.get(0).getId(), comment.getId());
		assertEquals(comment.getWikiPage().getId(), comments.get(0).getWikiPage().getId());
	}

	/**
	 * The owners are persisted in reference order: the creator user, then the project that refers
	 * to it, then the wiki page artifact inside that project.
	 */
	protected void prepareDummy(WikiPageCommentDto comment) {
		userDao.create(comment.getWikiPage().getProject().getCreatedBy());
		projectDao.create(comment.getWikiPage().getProject());

		artifactDao.create(comment.getWikiPage());
	}
}
