/*
 * Tests the user photo page through the Wicket tester. The first test creates a user and checks
 * that both the small and large photo blobs start empty. It then uploads a JPEG resource with the
 * form's "upload" button and checks that each blob decodes to an image of its manager size.
 * Finally it opens a new page and submits "delete", after which both blobs must be empty again.
 * The second test uploads text bytes and expects a feedback message. Each test deletes its
 * temporary file in a finally block.
 */
package com.oblavel.codebeamer.wicket.pages.account;

import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wicket.AbstractWicketTests;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.CBStyledFeedbackPanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.wicket.PageParameters;
import org.apache.wicket.util.tester.FormTester;
import org.springframework.util.FileCopyUtils;

public class UpdateUserPhotoPageTests extends AbstractWicketTests {
	
	/**
	 * Overrides goBackToUserAccountInfoPage with an empty body, so the base page's navigation
	 * never runs after upload or delete. Both tests build this subclass instead of the real page.
	 */
	private static class UpdateUserPhotoPageForTest extends UpdateUserPhotoPage {

		public UpdateUserPhotoPageForTest(PageParameters parameters) {
			super(parameters);
		}

		@Override
		protected void goBackToUserAccountInfoPage(UserDto user) {
			// do not call...
		}
	}

	/**
	 * tests user photo uploading and removing
	 * */
	public void testUploadingAndRemoving() throws Exception {
		UserDto user = TestObjectFactory.createUser();		
		UserDaoImpl.getInstance().create(user);
		
		// A newly created user has no photo, so both loads must return a DTO whose stream and
		// length are null rather than no DTO at all.
		BinaryStreamDto binaryStreamSmall = binaryContentDao.loadSmallUserPhotoBlob(user.getId());
		assertEmptyBinaryStream(binaryStreamSmall);

		BinaryStreamDto binaryStreamLarge = binaryContentDao.loadLargeUserPhotoBlob(user.getId());
		assertEmptyBinaryStream(binaryStreamLarge);

		// first upload...
		final byte[] bytes = FileCopyUtils.copyToByteArray(UpdateUserPhotoPageTests.class.getResourceAsStream("data/testphoto.jpg"));
		File tempImageFile = TestObjectFactory.createDataFile(bytes);

		try {
			PageParameters params = new PageParameters();
			// The page gets the user's id as the "user_id" parameter, formatted as a string.
			params.add("user_id", user.getId().toString());

			UpdateUserPhotoPage updateUserPhotoPage = new UpdateUserPhotoPageForTest(params);
			tester.startPage(updateUserPhotoPage);

			// The delete button stays hidden while no photo is stored. After the upload it must be
			// visible (checked when the page is reopened).
			tester.assertInvisible("body:form:delete");
			FormTester formTester = tester.newFormTester("body:form");
			
			// The file is attached to the mock request under the field name "photoupload" before
			// the submit, so the "upload" submission carries it as multipart data.
			tester.getServletRequest().addFile("photoupload", new org.apache.wicket.util.file.File(tempImageFile), "multipart/form-data");
			formTester.submit("upload");
	
			binaryStreamSmall = binaryContentDao.loadSmallUserPhotoBlob(user.getId());
			// Width and height are both expected to equal the same constant, so each stored
			// version must be a square of that size.
			assertImageBinaryStream(binaryStreamSmall, UserPhotoManager.SMALL_USERPHOTO_SIZE, UserPhotoManager.SMALL_USERPHOTO_SIZE);
	
			binaryStreamLarge = binaryContentDao.loadLargeUserPhotoBlob(user.getId());
			assertImageBinaryStream(binaryStreamLarge, UserPhotoManager.LARGE_USERPHOTO_SIZE, UserPhotoManager.LARGE_USERPHOTO_SIZE);

			// remove...
			UpdateUserPhotoPage updateUserPhotoPage2 = new UpdateUserPhotoPageForTest(params);
			tester.startPage(updateUserPhotoPage2);
			tester.assertVisible("body:form:delete");
			formTester = tester.newFormTester("body:form");
			formTester.submit("delete");

			binaryStreamSmall = binaryContentDao.loadSmallUserPhotoBlob(user.getId());
			assertEmptyBinaryStream(binaryStreamSmall);

			binaryStreamLarge = binaryContentDao.loadLargeUserPhotoBlob(user.getId());
			assertEmptyBinaryStream(binaryStreamLarge);
		} finally {
			// This runs even when an assertion fails, so the temporary copy of the resource never
			// outlives the test.
			tempImageFile.delete();
		}
	}

	/**
	 * tests user photo uploading with invalid image
	 * */
	public void testValidation() throws IOException {
		// Uses an existing populated user rather than creating one, since only the error path is
		// exercised.
		UserDto user = findPopulatedUser();		

		// upload an invalid image...
		final byte[] bytes = "This is not a valid image!".getBytes();
		File tempImageFile = TestObjectFactory.createDataFile(bytes);

		try {
			PageParameters params = new PageParameters();
			params.add("user_id", user.getId().toString());

			UpdateUserPhotoPage updateUserPhotoPage = new UpdateUserPhotoPageForTest(params);
			tester.startPage(updateUserPhotoPage);
			
			FormTester formTester = tester.newFormTester("body:form");
			
			tester.getServletRequest().addFile("photoupload", new org.apache.wicket.util.file.File(tempImageFile), "multipart/form-data");
			formTester.submit("upload");
	
			CBStyledFeedbackPanel feedbackPanel = (CBStyledFeedbackPanel) tester.getComponentFromLastRenderedPage("body:feedback");
			// Only checks that some message exists, not its text or level.
			assertTrue(feedbackPanel.anyMessage());
		} finally {
			tempImageFile.delete();
		}

	}
	
	/**
	 * An empty blob means both the stream and the length are null, not a zero length.
	 */
	protected static void assertEmptyBinaryStream(BinaryStreamDto binaryStream) {
		assertNull(binaryStream.getInputStream());
		assertNull(binaryStream.getLength());
	}

	protected static void assertImageBinaryStream(BinaryStreamDto binaryStream, int expectedWidth, int expectedHeight) throws IOException {
		// ImageIO.read returns null when no reader recognises the bytes, so unreadable data fails
		// the test with a NullPointerException on the next line.
		BufferedImage image = ImageIO.read(binaryStream.getInputStream());

		assertEquals(expectedWidth, image.getWidth());
		assertEquals(expectedHeight, image.getHeight());
	}
	
}
