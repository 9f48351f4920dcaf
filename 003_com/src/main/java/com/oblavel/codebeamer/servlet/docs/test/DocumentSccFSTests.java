/*
 * Integration tests for document storage. They check in random content through the DocumentScc
 * obtained for "db", then drive the artifact manager and DAO inherited from the project
 * persistence test base. One test moves the project's stored documents into a fresh temporary
 * directory and back, comparing file counts and callback counts in both directions. The other
 * takes a document through temporary check-in, checkout and release, once keeping the temporary
 * content and once discarding it. CounterCallback just counts how often a move calls it back.
 */
package com.oblavel.codebeamer.servlet.docs.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.GenericCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentSccFSTests extends AbstractProjectPersistenceTests {

	@SuppressWarnings("unchecked")
	public void testDocumentRelocation() throws Exception {
		UserDto user = getProjectAdmin();
		ProjectDto project = getProject();

		DocumentScc scc = DocumentScc.getInstance("db");

		// A type 2 artifact with no parent serves as the top directory, and the loops below place
		// checked-in files under it and under a sub-directory created the same way.
		ArtifactDto topDir = createArtifact(2, "top", null);

		// Populate file system
		for (int i = 0; i < 3; i++) {
			// Even i gets type 1 and odd i gets type 6, so the three files are typed 1, 6, 1, each
			// with a random string as content.
			int type = i % 2 == 0 ? 1 : 6;
			ArtifactDto file = createArtifact(type, TestObjectFactory.getRandomString(), topDir);
			InputStream in = new ByteArrayInputStream(TestObjectFactory.getRandomString().getBytes());
			scc.checkin(file, new ActionData(null, null, in, null));
		}
		// Supdir 1
		ArtifactDto supDir1 = createArtifact(2, TestObjectFactory.getRandomString(), topDir);
		for (int i = 0; i < 13; i++) {
			int type = 1;
			// The remainder of i divided by 3 picks the type: 0 keeps 1, 1 gives 6 and 2 gives 7,
			// so the 13 files come out as five of type 1 and four each of types 6 and 7.
			switch (i % 3) {
			case 1:
				type = 6;
				break;

			case 2:
				type = 7;
				break;

			case 3:
				type = 5;
				break;
			}
			ArtifactDto file = createArtifact(type, TestObjectFactory.getRandomString(), supDir1);
			InputStream in = new ByteArrayInputStream(TestObjectFactory.getRandomString().getBytes());
			scc.checkin(file, new ActionData(null, null, in, null));
		}

		// Collect all files before moving
		List artifactTypes = new ArrayList();
		// This list filters both queries, before and after the round trip, so the two counts cover
		// the same types.
		artifactTypes.add(new Integer(1));
		artifactTypes.add(new Integer(6));
		artifactTypes.add(new Integer(7));
		artifactTypes.add(new Integer(5));

		// This snapshot count, taken before any move, is what the directory listing and the second
		// query are compared against.
		List files1 = artifactDao.findByProjectAndType(user, getProject().getId(), artifactTypes);
		assertFalse(files1.isEmpty());

		// createTempFile only reserves a unique name, so the file is deleted and recreated as a
		// directory to give the move an empty target.
		File temporaryMountPointPath = File.createTempFile("cbdoc-relocated", "");

		try {
			temporaryMountPointPath.delete();
			temporaryMountPointPath.mkdirs();

			final CounterCallback callback = new CounterCallback();
			// An absolute path moves the project's stored content there, and the callback counts
			// each call the move makes.
			boolean succeeded = artifactManager.moveProjectArtifacts(user,
																	 project.getId(),
																	 temporaryMountPointPath.getAbsolutePath(),
																	 new ActionData(MockObjectFactory.createHttpServletRequest()),
																	 callback);
			assertTrue("Couldn't relocate to: " + temporaryMountPointPath, succeeded);
			assertTrue(callback.getCounter() > 0);
			// The move is expected to create exactly one sub-directory under the target.
			assertEquals(1, temporaryMountPointPath.listFiles().length);

			File majorDir = temporaryMountPointPath.listFiles()[0];
			// That sub-directory must hold one entry per artifact found before the move.
			assertEquals(files1.size(), majorDir.list().length);

			// Move back
			final CounterCallback callback2 = new CounterCallback();
			// A null path moves the content back, which must take as many callbacks as the outward
			// move and leave the target empty.
			succeeded = artifactManager.moveProjectArtifacts(user,
															 project.getId(),
															 null,
															 new ActionData(MockObjectFactory.createHttpServletRequest()),
															 callback2);
			assertTrue("Couldn't relocate back from: " + temporaryMountPointPath, succeeded);
			assertEquals(callback.getCounter(), callback2.getCounter());
			assertEquals(0, temporaryMountPointPath.listFiles().length);

			List files2 = artifactDao.findByProjectAndType(user, getProject().getId(), artifactTypes);
			assertEquals(files1.size(), files2.size());
		} finally {
			// This runs whether or not an assertion failed, so the temporary directory is always
			// handed to Common.rmdir.
			Common.rmdir(temporaryMountPointPath);
		}
	}

	/**
	 * Checks that a temporary revision is kept apart from the real content: releaseTemporary with
	 * true makes it the content, with false drops it, and either way the temp file and owner are
	 * cleared afterwards.
	 */
	public void testTempDocument() throws AccessRightsException, ArtifactNameConflictException,
			DocumentSccException, ChangeVetoedException {
		DocumentScc scc = DocumentScc.getInstance("db");
		UserDto user = getProjectAdmin();
		ProjectDto project = getProject();

		String content = "Test content";
		ArtifactDto artifact = TestObjectFactory.createArtifact();
		artifact.setProject(project);
		InputStream in = new ByteArrayInputStream(content.getBytes());

		// The artifact is re-read after creation, and its download must match the 12 bytes of
		// "Test content".
		artifactManager.create(user, artifact, new ActionData(null, null, in, null));
		artifact = artifactManager.findById(user, artifact.getId());

		byte[] cont = artifactManager.download(user, artifact, null);
		assertNotNull(cont);
		assertEquals(content.getBytes().length, cont.length);
		content += " updated";

		in = new ByteArrayInputStream(content.getBytes());

		// checkinTemp stores the 20-byte "Test content updated" only as a temporary copy; the
		// owner is then read from this same in-memory artifact, not re-fetched.
		scc.checkinTemp(user, artifact, new ActionData(null, null, in, null));
		File tempFile = scc.checkoutTemp(user, artifact);
		assertNotNull(tempFile);
		assertTrue(tempFile.exists());
		assertEquals(content.getBytes().length, tempFile.length());
		assertEquals(user, artifact.getAdditionalInfo().getTempOwner());

		// Releasing with true must make the temporary text the real content, so the download now
		// has the 20-byte length and no temp file or owner remains.
		artifactManager.releaseTemporary(user, artifact, new ActionData(null), true);

		cont = artifactManager.download(user, artifact, null);
		assertNotNull(cont);
		assertEquals(content.getBytes().length, cont.length);

		tempFile = scc.checkoutTemp(user, artifact);
		assertNull(tempFile);
		assertNull(artifact.getAdditionalInfo().getTempOwner());

		// In the second round this longer text is released with false, after which the download
		// must still have the 20-byte committed length.
		String rejectContent = content + " updated and rejected";
		in = new ByteArrayInputStream(rejectContent.getBytes());

		scc.checkinTemp(user, artifact, new ActionData(null, null, in, null));
		tempFile = scc.checkoutTemp(user, artifact);
		assertNotNull(tempFile);
		assertTrue(tempFile.exists());
		assertEquals(rejectContent.getBytes().length, tempFile.length());
		assertEquals(user, artifact.getAdditionalInfo().getTempOwner());

		artifactManager.releaseTemporary(user, artifact, new ActionData(null), false);

		cont = artifactManager.download(user, artifact, null);
		assertNotNull(cont);
		assertEquals(content.getBytes().length, cont.length);

		tempFile = scc.checkoutTemp(user, artifact);
		assertNull(tempFile);
		assertNull(artifact.getAdditionalInfo().getTempOwner());
	}

	/**
	 * Counts calls to doInInvoker and ignores the callback data, so two moves can be compared by
	 * how often each called back; it always returns null.
	 */
	private class CounterCallback implements GenericCallback {
		private int counter;

		public CounterCallback() {
			this.counter = 0;
		}

		public int getCounter() {
			return this.counter;
		}

		@Override
		public Object doInInvoker(Map callbackData) throws Exception {
			counter++;
			return null;
		}
	}
}
