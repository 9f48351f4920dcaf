/*
 * Tests the artifact comment DAO and its blob storage against the database. Create, update,
 * delete, the finders and the indexing flag are each run twice, with the dummy comment prepared
 * project-independent and then project-dependent. Every comment is set up through prepareDummy,
 * and blob tests store the comment before saving content, since the blob calls take the stored
 * comment. The indexing tests work out what findNotIndexed returns from its boolean argument.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

/**
 * Tests the artifact comment DAO.
 *
 */
public class ArtifactCommentDaoTests extends AbstractPersistenceTests {

	private static final Logger logger = Logger.getLogger(ArtifactCommentDaoTests.class);

	/**
	 * true selects the project-independent setup; the dependent variants pass its negation.
	 */
	private static final boolean PROJECT_INDEPENDENT = true;
	
	
	public void testCrudProjectIndependent() {
		testCrud(PROJECT_INDEPENDENT);
	}

	public void testCrudProjectDependent() {
		testCrud(!PROJECT_INDEPENDENT);
	}

	protected void testCrud(boolean projectIndependent) {
		ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
		prepareDummy(comment, projectIndependent);

		// create a new comment
		artifactCommentDao.create(comment);
		ArtifactCommentDto comment2 = artifactCommentDao.findById(comment.getId());
		assertNotNull(comment.getId());
		assertEquals(comment2.getDescription(), comment.getDescription());

		// update the description
		comment.setDescription("I couldn't reproduce this issue anymore.");
		comment.setDescriptionFormat("W");
		artifactCommentDao.update(comment);
		ArtifactCommentDto comment3 = artifactCommentDao.findById(comment.getId());
		assertBeanEquals(comment, comment3, "artifact", "submitter", "binaryStream", "dataLength");
		
		// make sure a null filename does not overwrite the stored one
		comment3.setFilename(null);
		artifactCommentDao.update(comment3);
		ArtifactCommentDto comment4 = artifactCommentDao.findById(comment.getId());
		assertNotNull(comment4.getFilename());
		assertEquals(comment.getFilename(), comment4.getFilename());

		// make sure a non empty filename gets set
		comment4.setFilename(TestObjectFactory.getRandomString());
		artifactCommentDao.update(comment4);
		ArtifactCommentDto comment5 = artifactCommentDao.findById(comment.getId());
		assertNotNull(comment5.getFilename());
		assertEquals(comment4.getFilename(), comment5.getFilename());

		// delete the comment
		artifactCommentDao.delete(comment.getSubmitter(), comment.getId());
		assertNull(artifactCommentDao.findById(comment.getId()));
	}

	public void testBigAttachment() throws Exception {
		ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
		prepareDummy(comment, false);

		// A large payload, so the content must survive a full round trip intact, not only a small
		// buffer.
		byte[] dummyContent = TestObjectFactory.createBigData();
		BinaryStreamDto blobStream = BinaryStreamDtoHelper.createFromBytes(dummyContent);

		// create the comment
		artifactCommentDao.create(comment);
		// save the blob
		binaryContentDao.saveArtifactCommentBlob(comment, blobStream);

		BinaryStreamDto blob2 = binaryContentDao.loadArtifactCommentBlob(comment);
		// Spring's copyToByteArray reads the stream to its end and closes it; the length check
		// runs before the byte-by-byte comparison.
		byte[] retrievedBlob = FileCopyUtils.copyToByteArray(blob2.getInputStream());
		assertNotNull(retrievedBlob);
		assertEquals(dummyContent.length, retrievedBlob.length);
		assertTrue(Arrays.equals(dummyContent, retrievedBlob));
	}

	public void testEmptyAttachment() {
		ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
		prepareDummy(comment, false);

		// create the comment
		artifactCommentDao.create(comment);
		// save the blob
		binaryContentDao.saveArtifactCommentBlob(comment, BinaryStreamDtoHelper.createEmptyStr());

		ArtifactCommentDto comment2 = artifactCommentDao.findById(comment.getId());
		assertEquals(comment2.getId(), comment.getId());

		BinaryStreamDto blob2 = binaryContentDao.loadArtifactCommentBlob(comment2);
		// Saving an empty stream must load back as a DTO whose input stream is null, not as an
		// empty stream.
		assertNull(blob2.getInputStream());

		// create is called again on the same DTO, and the record found under its id afterwards
		// must also load with a null input stream.
		artifactCommentDao.create(comment);
		ArtifactCommentDto comment3 = artifactCommentDao.findById(comment.getId());
		assertEquals(comment3.getId(), comment.getId());

		BinaryStreamDto blob3 = binaryContentDao.loadArtifactCommentBlob(comment3);
		assertNull(blob3.getInputStream());
	}

	public void testFindersProjectIndependent() {
		testFinders(PROJECT_INDEPENDENT);
	}

	public void testFindersProjectDependent() {
		testFinders(!PROJECT_INDEPENDENT);
	}

	protected void testFinders(boolean projectIndependent) {
		ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
		prepareDummy(comment, projectIndependent);

		// create a new comment
		artifactCommentDao.create(comment);

		// test find by id
		ArtifactCommentDto comment2 = artifactCommentDao.findById(comment.getId());
		assertEquals(comment2.getId(), comment.getId());

		// test find by id list
		List<ArtifactCommentDto> comments = artifactCommentDao.findById(PersistenceUtils.createSingleItemList(comment.getId()));
		assertEquals(1, comments.size());
		// assertSame requires the list lookup to return the very instance findById returned, not
		// an equal copy.
		assertSame(comment2, comments.get(0));

		// test find by artifact
		comments = artifactCommentDao.findByArtifactId(null, comment.getArtifact().getId());
		assertEquals(1, comments.size());
		assertEquals(comment.getId(), comments.get(0).getId());
		assertEquals(comment.getArtifact().getId(), comments.get(0).getArtifact().getId());
	}

	public void testFullIndexing() {
		ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
		prepareDummy(comment, !PROJECT_INDEPENDENT);

		artifactCommentDao.create(comment);
		// Marks whatever findNotIndexed(false) returns, which includes the new comment, so the
		// next call with true must come back empty.
		List<ArtifactCommentDto> comments = artifactCommentDao.findNotIndexed(false);
		artifactCommentDao.setIndexed(comments, true);

		comments = artifactCommentDao.findNotIndexed(true);
		assertEquals(0, comments.size());

		// After resetting every comment, findNotIndexed(true) must find at least one again.
		artifactCommentDao.setAllUnIndexed();

		comments = artifactCommentDao.findNotIndexed(true);
		assertFalse(comments.isEmpty());
	}

	public void testIndexingProjectIndependent() {
		testIndexing(PROJECT_INDEPENDENT);
	}

	public void testIndexingProjectDependent() {
		testIndexing(!PROJECT_INDEPENDENT);
	}

	protected void testIndexing(boolean projectIndependent) {
		List<ArtifactCommentDto> comments = null;

		// Marks every not-yet-indexed comment first, calling again until a call returns nothing,
		// so the count of 1 below can only be the comment created next.
		while (true) {
			comments = artifactCommentDao.findNotIndexed(true);
			logger.info("Fetched " + comments.size() + " items");
			if (!comments.isEmpty()) {
				artifactCommentDao.setIndexed(comments, true);
			} else {
				break;
			}
		}

		ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
		prepareDummy(comment, projectIndependent);

		artifactCommentDao.create(comment);

		// The assertions fix the argument's meaning: with false the new comment is returned
		// whether or not it is marked, and with true only unmarked comments come back (1 here, 0
		// after setIndexed).
		comments = artifactCommentDao.findNotIndexed(false);
		assertFalse(comments.isEmpty());
		comments = artifactCommentDao.findNotIndexed(true);
		assertEquals(1, comments.size());

		artifactCommentDao.setIndexed(comments, true);

		comments = artifactCommentDao.findNotIndexed(false);
		assertFalse(comments.isEmpty());
		comments = artifactCommentDao.findNotIndexed(true);
		assertEquals(0, comments.size());
	}

	public void testIndexedInClauseLimit() {
		ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
		prepareDummy(comment, !PROJECT_INDEPENDENT);

		// Only checks that setIndexed accepts the large id list from TestObjectFactory; the test
		// passes if no exception is thrown.
		artifactCommentDao.setIndexed(TestObjectFactory.getLargeIdList(), true);
	}

	/**
	 * Every test sets up its comment through this method, so a subclass that overrides it changes
	 * the setup for each of them.
	 */
	protected void prepareDummy(ArtifactCommentDto comment, boolean projectIndependent) {
		TestObjectFactory.prepareDummyArtifactCommentDto(comment, projectIndependent);
	}
}
