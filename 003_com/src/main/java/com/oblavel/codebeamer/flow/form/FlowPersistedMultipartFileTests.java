/*
 * Checks the one-open-stream rule of FlowPersistedMultipartFile: a second open fails while a
 * stream is open, reopening works after close, and destroy removes the temporary file so no stream
 * can be opened.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

import org.springframework.web.multipart.MultipartFile;

public class FlowPersistedMultipartFileTests extends TestCase {
	public void testInputStream() throws Exception {
		MultipartFile uploadFile = MockObjectFactory.createMockMultipartFile(TestObjectFactory.getRandomString());
		FlowPersistedMultipartFile flowFile = new FlowPersistedMultipartFile(uploadFile);

		InputStream inputStream = flowFile.getInputStream();
		assertTrue(inputStream.available() > 0);
		try {
			flowFile.getInputStream();
			fail();
		} catch (IOException ex) {
			// OK
		}

		inputStream.close();
		// The earlier close ran the overridden close, which cleared the stream field, so this open
		// succeeds.
		inputStream = flowFile.getInputStream();
		assertTrue(inputStream.available() > 0);
		inputStream.close();

		assertTrue(flowFile.getPersistedFile().isFile());
		flowFile.destroy();
		assertNull(flowFile.getPersistedFile());
		// After destroy the persisted file is null, so getInputStream returns null instead of
		// throwing.
		assertNull(flowFile.getInputStream());
	}
}
