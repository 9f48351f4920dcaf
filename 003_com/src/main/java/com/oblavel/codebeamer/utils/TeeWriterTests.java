/*
 * Checks that TeeWriter copies every overload of write to two writers, one buffered and one not.
 * It compares the lengths of their backing temporary files. It also checks that closing the tee
 * closes both underlying writers.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import junit.framework.TestCase;

/**
 * Tests {@link TeeWriter}.
 */
public class TeeWriterTests extends TestCase {

	public void testSimple() throws Exception {
		File file1 = File.createTempFile("cbtee", ".tmp");
		File file2 = File.createTempFile("cbtee", ".tmp");
		try {
			Writer writer1 = new BufferedWriter(new FileWriter(file1));
			Writer writer2 = new FileWriter(file2);
			TeeWriter writer = new TeeWriter(writer1, writer2);
			writer.write('c');
			writer.write(TestObjectFactory.nextRandomInt());
			writer.write(TestObjectFactory.getRandomString());
			writer.write(TestObjectFactory.getRandomString().toCharArray());
			// Offset 1 and length 4 write "ello".
			writer.write("Hello", 1, 4);
			assertEquals(file1.length(), file2.length());
			
			writer.flush();
			// Captured after flush so the check after close can show that closing adds no further
			// bytes.
			long length = file1.length();
			assertTrue(length > 0);
			assertEquals(file1.length(), file2.length());
			
			writer.close();
			assertEquals(file1.length(), file2.length());
			assertEquals(length, file1.length());
			try {
				writer.write("xy123");
				fail("Already closed");
			} catch (IOException ex) {
				// OK
			}
			
			// Writing through the original writers must also fail, showing that the tee closed
			// both of them and not only itself.
			try {
				writer1.write("hello1");
				fail("Already closed");
			} catch (IOException ex) {
				// OK
			}
			
			try {
				writer2.write("hello2");
				fail("Already closed");
			} catch (IOException ex) {
				// OK
			}
		} finally {			
			file1.delete();
			file2.delete();
		}
	}
}
