/*
 * Exercises AutoClosingInputStream, which reads a file and, when built with a true flag, deletes
 * that file once the stream reaches its end or is closed. Each test makes a temporary file with
 * createFile and fills it with 1024 random bytes through writeDataIntoFile. It then checks both
 * the bytes read back and whether the file still exists. A false flag, or wrapping an already
 * opened stream, must leave the file in place.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This class tests {@link AutoClosingInputStream}.  
 */
public class AutoClosingInputStreamTests extends AbstractCodeBeamerTests {

	/**
	 * With the flag true, closing before any read must still delete the file.
	 */
	public void testCloseWithoutRead() throws Exception {
		final File file = createFile();
		writeDataIntoFile(file);
		
		final InputStream inputStream = new AutoClosingInputStream(file, true);
		inputStream.close();
		assertFalse(file.exists());
	}
	
    public void testCopy() throws Exception {
		final File file = createFile();
		//write some data into temporary file
		final byte[] data = writeDataIntoFile(file);
		
		final InputStream inputStream = new AutoClosingInputStream(file, true);
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		assertTrue( file.exists() );
		
		//copy data
		Common.copyStream(inputStream, output);
		assertFalse(file.exists()); //must be deleted when fully read
		assertEquals(data.length, output.size()); //we should have read everything
		assertTrue( Arrays.equals(data, output.toByteArray()) );
		
		// resources
        inputStream.close();
        output.close();
	}
    
    public void testFullyRead() throws Exception {
		final File file = createFile();
		final byte[] data = writeDataIntoFile(file);
		
		final InputStream inputStream = new AutoClosingInputStream(file, true);
		final byte[] readData = new byte[data.length];
		int length = inputStream.read(readData);
		assertEquals(data.length, length);
		// The first read fills the 1024-byte buffer exactly; by the time the second read returns
		// -1 the file must be gone.
		assertEquals(-1, inputStream.read(readData) );
		assertFalse(file.exists()); //must be deleted automatically when fully read
		// resources
		inputStream.close();
	}
	
    public void testRead() throws Exception {
		final File file = createFile();
		writeDataIntoFile(file);
		
		final InputStream inputStream = new AutoClosingInputStream(file, true);
		assertTrue(file.exists());
		assertTrue(inputStream.read() != -1);
		// Only 1 of 1024 bytes has been read, so the file must remain.
		assertTrue(file.exists()); //data is not fully read yet, the file should still be there
		inputStream.close(); //input stream closed, the file should be deleted!
		assertFalse(file.exists());
	}
    
    public void testSingleReads() throws Exception {
		final File file = createFile();
		final byte[] data = writeDataIntoFile(file);
		final InputStream inputStream = new AutoClosingInputStream(file, true);
		
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		int c = 0;
		// Single-byte reads must delete the file on the -1 read, just as bulk reads do.
		while( (c=inputStream.read()) != -1 ) {
			output.write(c);
		}
		assertFalse(file.exists()); //the file should be already deleted
		assertTrue(Arrays.equals(data, output.toByteArray())); //validate result
	}
    
	public void testCopyNoDelete() throws Exception {
		final File file = createFile();
		assertTrue(file.exists());
		//write some data into temporary file
		final byte[] data = writeDataIntoFile(file);
		
		assertTrue( file.exists() );
		assertEquals( file.length(), data.length );
		
		// With the flag false the file is kept after reading to the end, so the test deletes it
		// itself at the end.
		final InputStream inputStream = new AutoClosingInputStream(file, false);
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		assertTrue( file.exists() );
		
		//copy data
		Common.copyStream(inputStream, output);
		
		assertEquals( file.length(), data.length );
		assertTrue( file.exists() ); //the file must be exists
		assertEquals(data.length, output.size()); //we should have read everything
		assertTrue( Arrays.equals(data, output.toByteArray()) );
		
		// delete
		assertTrue( file.delete() );
		assertFalse( file.exists() );
	}

	public void testAvailable() throws Exception {
		final File file = createFile();
		assertTrue(file.exists());
		writeDataIntoFile(file);
		
		final InputStream inputStream = new AutoClosingInputStream(file, true);
		
		// available() must report the whole file length before any read, and calling it must not
		// delete the file.
		assertEquals( file.length(), inputStream.available());
		assertTrue(file.exists());
		inputStream.close();
		
		assertFalse(file.exists());
	}
	
	public void testNoDelete() throws Exception {
		final File file = createFile();
		final byte[] data = writeDataIntoFile(file);
		
		final InputStream inputStream = new AutoClosingInputStream(file, false);
		inputStream.close();
		
		assertEquals( file.length(), data.length );
		assertTrue(file.exists()); //there should be still the file
		assertTrue(file.delete());
		assertFalse(file.exists());
	}

	public void testInputStream() throws Exception {
		final File file = createFile();
		final byte[] data = writeDataIntoFile(file);
		
		// Built from a plain FileInputStream, the wrapper is given no File, and the file must
		// survive close.
		final InputStream inputStream = new AutoClosingInputStream(new FileInputStream(file));
		final byte[] readData = new byte[data.length];
		int length = inputStream.read(readData);
		assertEquals(data.length, length);
		inputStream.close();
		
		assertEquals( file.length(), data.length );
		assertTrue(file.exists()); //there should be still the file
		assertTrue(file.delete());
		assertFalse(file.exists());
	}
	
	//utility method
	private byte[] writeDataIntoFile(File file) throws Exception {
		// The random bytes are returned so callers can compare them with what the stream yields.
		// The asserts below confirm the write completed before any stream is built.
		final byte[] data = new byte[1024];
		TestObjectFactory.nextBytes(data);
		
		OutputStream outputStream = new FileOutputStream(file);
		outputStream.write(data);
		outputStream.close();
		
		assertTrue(file.exists());
		assertEquals(data.length, file.length());
		
		return data;
	}

	private File createFile() throws Exception {
		try {
			final File file = File.createTempFile("cbfile", null);
			// deleteOnExit cleans up files that a test keeps on purpose or leaves behind when it
			// fails midway.
			file.deleteOnExit(); // make sure test file is deleted upon exit
			
			return file;
		} catch (Exception ex) {
			// The temp directory path goes into the message so a missing or unwritable directory
			// is easy to spot.
			throw new Exception("Could not create a new temporary file in directory:" + System.getProperty("java.io.tmpdir"), ex);
		}
	}
}
