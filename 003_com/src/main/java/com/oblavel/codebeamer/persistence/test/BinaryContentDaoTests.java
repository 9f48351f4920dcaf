/*
 * Tests the binary content DAO for three kinds of stored data: small and large user photos, forum
 * post attachments, and the memory cost of loading many large attachments. A further test checks
 * Java serialization of BinaryStreamDto. Each test writes data files through TestObjectFactory,
 * wraps them in BinaryStreamDto objects, saves and reloads them, and compares results with two
 * shared helpers. Streams and temp files are released in finally blocks. The memory test only runs
 * when the configured JDBC URL names Oracle or MySQL.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.mysql.MySqlDatabaseProvider;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 *
 * Tests BinaryContentDao.
 *
 */
public class BinaryContentDaoTests extends AbstractPersistenceTests {

	private static final Logger logger = Logger.getLogger(BinaryContentDaoTests.class);

	/**
	 * Shared by getUsedMemory to read heap totals before and after loading blobs.
	 */
	private static Runtime runTime = Runtime.getRuntime();

	public void testLoadSaveClearUserPhotoBlob() throws IOException {
		UserDto user = TestObjectFactory.createUser();
		userDao.create(user);
		garbage.add(user);

		// A new user has no photos, but each load still returns a dto, with null length and a null
		// stream.
		assertBlankBinaryStream(binaryContentDao.loadSmallUserPhotoBlob(user.getId()));
		assertBlankBinaryStream(binaryContentDao.loadSmallUserPhotoBlob(user));
		assertBlankBinaryStream(binaryContentDao.loadLargeUserPhotoBlob(user.getId()));
		assertBlankBinaryStream(binaryContentDao.loadLargeUserPhotoBlob(user));

		File smallPhotoFile = TestObjectFactory.createDataFile(null);
		InputStream inSmallPhoto = new BufferedInputStream(new FileInputStream(smallPhotoFile));
		// Photo streams carry no file name, so the later checks expect null names and lengths
		// equal to the file sizes.
		final BinaryStreamDto binaryStreamSmall = new BinaryStreamDto(null, new Long(smallPhotoFile.length()), inSmallPhoto);

		File largePhotoFile = TestObjectFactory.createDataFile(null);
		InputStream inLargePhoto = new BufferedInputStream(new FileInputStream(largePhotoFile));
		final BinaryStreamDto binaryStreamLarge = new BinaryStreamDto(null, new Long(largePhotoFile.length()), inLargePhoto);

		try {
			binaryContentDao.saveUserPhotoBlob(user.getId(), binaryStreamSmall, binaryStreamLarge);
			// After the save, the caller's dtos themselves are expected to be marked persistent.
			assertBinaryStream(binaryStreamSmall, null, smallPhotoFile.length());
			assertBinaryStream(binaryStreamLarge, null, largePhotoFile.length());

			BinaryStreamDto binaryStreamSmall2 = binaryContentDao.loadSmallUserPhotoBlob(user.getId());
			assertBinaryStream(binaryStreamSmall2, null, binaryStreamSmall.getLength());

			BinaryStreamDto binaryStreamSmall3 = binaryContentDao.loadSmallUserPhotoBlob(user);
			assertBinaryStream(binaryStreamSmall3, null, binaryStreamSmall.getLength());

			BinaryStreamDto binaryStreamLarge2 = binaryContentDao.loadLargeUserPhotoBlob(user.getId());
			assertBinaryStream(binaryStreamLarge2, null, binaryStreamLarge.getLength());

			BinaryStreamDto binaryStreamLarge3 = binaryContentDao.loadLargeUserPhotoBlob(user);
			assertBinaryStream(binaryStreamLarge3, null, binaryStreamLarge.getLength());

			binaryContentDao.clearSmallUserPhotoBlob(user.getId());
			assertBlankBinaryStream(binaryContentDao.loadSmallUserPhotoBlob(user.getId()));

			binaryContentDao.clearLargeUserPhotoBlob(user.getId());
			assertBlankBinaryStream(binaryContentDao.loadLargeUserPhotoBlob(user.getId()));

		} finally {
			// Closes both streams and deletes both files even when an assertion fails.
			inSmallPhoto.close();
			inLargePhoto.close();
			smallPhotoFile.delete();
			largePhotoFile.delete();
		}
	}

	public void testLoadSaveForumPostBlob() throws Exception {

		ForumPostDto forumPost = createDummyForumPost(null);
		BinaryStreamDto binaryStream = binaryContentDao.loadForumPostBlob(forumPost);
		// A post saved without a blob still loads a dto that carries the post's attachment name
		// but no content.
		assertEquals(forumPost.getAttachmentFileName(), binaryStream.getFileName());
		assertBlankBinaryStream(binaryStream);

		File tempFileData = TestObjectFactory.createDataFile(null);
		InputStream inputStream = new BufferedInputStream(new FileInputStream(tempFileData));

		try {
			BinaryStreamDto binaryDto = new BinaryStreamDto("haha.txt", new Long(tempFileData.length()), inputStream);

			binaryContentDao.saveForumPostBlob(forumPost, binaryDto);
			// Closed right after saving and reopened below for a fresh byte-by-byte comparison.
			inputStream.close();

			BinaryStreamDto reloaded = binaryContentDao.loadForumPostBlob(forumPost);
			// Expects the post's name "blah.txt" and not "haha.txt" from the saved dto, so the
			// stored file name comes from the post.
			assertBinaryStream(reloaded, forumPost.getAttachmentFileName(), tempFileData.length());

			inputStream = new BufferedInputStream(new FileInputStream(tempFileData));
			try {
				// compare blobData with inputBlob
				assertStreamsEqual(inputStream, reloaded.getInputStream());
			} finally {
				inputStream.close();
			}

			// Unlike a post with no blob, a null id, a null post, or an id with no post returns
			// null rather than a blank dto.
			assertNull(binaryContentDao.loadForumPostBlob((Integer)null));
			assertNull(binaryContentDao.loadForumPostBlob((ForumPostDto)null));
			assertNull(binaryContentDao.loadForumPostBlob(new Integer(Integer.MAX_VALUE)));

		} finally {
			inputStream.close();
			tempFileData.delete();
		}
	}

	private ForumPostDto createDummyForumPost(BinaryStreamDto blob) {
		ForumPostDto forumPost = TestObjectFactory.createForumPost();
        TestObjectFactory.prepareDummyForumPostDto(forumPost);
		forumPost.setAttachmentFileName("blah.txt");

		forumPostDao.create(forumPost);
		// Saves a null blob when called with null, so the post starts with an empty attachment.
		binaryContentDao.saveForumPostBlob(forumPost, blob);

		assertNotNull(forumPost.getId());

		garbage.add(forumPost);
		return forumPost;
	}

	/**
	 * Loads ten stored blobs and requires heap growth to stay below 10% of their total size.
	 */
	public void testBlobMemoryUsage() throws Exception {
		DatabaseConfig dbconfig = dataAccessSupport.getDatabaseConfig();

		// MYSQL and ORACLE has BLOB/CLOB swapping (JDBC lob locators are used)
		// Other databases should not allow very big bloblist to test swapping
		int blobsize = 1000000;
		boolean supportsBlobSwapping = false;
		if(dbconfig.getJDBC_ConnectionURL().startsWith("jdbc:oracle")) {
			supportsBlobSwapping = true;
		}
		if(dbconfig.getJDBC_ConnectionURL().startsWith("jdbc:mysql")) {
			supportsBlobSwapping = true;
			// Emulated MySQL locators raise the blob size from 1,000,000 to 12,000,000 bytes. Ten
			// of those total 120,000,000 bytes, which still fits in the int product used below.
			boolean emulateLocatorsOn = MySqlDatabaseProvider.isEmulateLocators(dbconfig.getJDBC_ConnectionURL());	
			if (emulateLocatorsOn) {
				blobsize = 12000000;
			}
		}
		// Any other database ends the test here without asserting anything.
		if(!supportsBlobSwapping) {
			return;
		}

		int numblobs = 10;

		ForumPostDto[] dtos= new ForumPostDto[numblobs];
		for(int i=0; i<numblobs; i++){
			// making new ForumPostDto with new blob in it
			dtos[i] = createDummyForumPost(null); 
			File tempFileData = TestObjectFactory.createDataFile(TestObjectFactory.createBigData(blobsize));
			InputStream inputStream = new BufferedInputStream(new FileInputStream(tempFileData));
			try {
				BinaryStreamDto binaryDto = new BinaryStreamDto("haha.txt", new Long(tempFileData.length()), inputStream);
				binaryContentDao.saveForumPostBlob(dtos[i], binaryDto);
			} finally {
				inputStream.close();
				tempFileData.delete();
			}							
		}

		// Collects garbage before each heap reading so that leftovers from building the blobs do
		// not skew the difference.
		gc();
		long startTime = System.currentTimeMillis();
		long startMemory = getUsedMemory();

		BinaryStreamDto[] blobs = new BinaryStreamDto[numblobs]; 

		for(int i=0; i<numblobs; i++){
        	blobs[i] = binaryContentDao.loadForumPostBlob(dtos[i]);			
			assertNotNull(blobs[i].getInputStream());
			assertEquals(blobsize, blobs[i].getLength().longValue());
		}

		long deltaTime = System.currentTimeMillis() - startTime;
		gc();
		long deltaMemory = getUsedMemory() - startMemory;

		// Example: with 1,000,000-byte blobs the total is 10,000,000 bytes, so a growth of 500,000
		// bytes gives 5% and passes, while a growth of 1,000,000 bytes or more fails.
		double percent = (100.0 * deltaMemory) / (blobsize * numblobs);
		NumberFormat numberFormat = NumberFormat.getInstance();
		String usedMemoryString = ((int)percent) + "%, " + numberFormat.format(deltaMemory) + " bytes";
		logger.info("Memory used per blob: " + numberFormat.format((deltaMemory / numblobs)) + " bytes, total: " + usedMemoryString + ", time to load=" + deltaTime + " ms.");
		assertTrue("Memory should not grow due to swapping! (" + usedMemoryString + ")", percent < 10);

		dtos = null;
	}

	/**
	 * Requests collection five times with 100 ms pauses, because System.gc is only a hint to the
	 * JVM.
	 */
	private void gc() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
		    System.gc();
		    Thread.sleep(100);
		}
	}

	/**
	 * Used heap is total minus free. It also counts garbage not yet collected.
	 */
	private long getUsedMemory() {
		return runTime.totalMemory() - runTime.freeMemory();
	}

    /**
     * Serializes a dto whose stream is still open, then reads it back from a temp file.
     */
    public void testBinaryConentDtoSerializable() throws Exception {
        File tempFile = File.createTempFile("cbbnc", "");
        File tempFileData = TestObjectFactory.createDataFile(null);
        InputStream dataInput = new BufferedInputStream(new FileInputStream(tempFileData));
        try {
            BinaryStreamDto dto = new BinaryStreamDto("alpha", new Long(tempFileData.length()), dataInput);
            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            os.writeObject(dto);
            os.close();
            // The source stream is closed before deserializing, yet the copy must still yield the
            // file's bytes, so it cannot depend on the original stream.
            dataInput.close();

            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            BinaryStreamDto dtoSerialized = (BinaryStreamDto) is.readObject();
            is.close();

            assertTrue(dto != dtoSerialized);
            assertEquals(dto.getFileName(), dtoSerialized.getFileName());
            assertEquals(dto.getLength(), dtoSerialized.getLength());

            InputStream dataInputStream = new BufferedInputStream(new FileInputStream(tempFileData));
            try {
                // compare blobData with inputBlob
                assertStreamsEqual(dataInputStream, dtoSerialized.getInputStream());
            } finally {
                dataInputStream.close();
            }
        } finally {
            dataInput.close();
            tempFileData.delete();
            tempFile.delete();
        }
    }

	// helpers

	protected static void assertBlankBinaryStream(BinaryStreamDto binaryStream) {
		// "Blank" means the dto exists but has neither a length nor a stream.
		assertNotNull(binaryStream);
		assertNull(binaryStream.getLength());
		assertNull(binaryStream.getInputStream());
	}

	/**
	 * Checks that a saved or loaded dto is persistent, has the expected name (null when none is
	 * expected) and length, and has a stream.
	 */
	protected static void assertBinaryStream(BinaryStreamDto binaryStream, String expectedFileName, long expectedLength) {
		assertNotNull(binaryStream);
		assertTrue(binaryStream.isPersistent());
        if (null == expectedFileName) {
            assertNull(binaryStream.getFileName());
        } else {
            assertEquals(expectedFileName, binaryStream.getFileName());
        }
		assertEquals(expectedLength, binaryStream.getLength().longValue());
		assertNotNull(binaryStream.getInputStream());
	}
}
