/*
 * Static helpers for the temp copy of a document: creating it in a fresh directory, writing bytes
 * or a stream into it, reading it back whole and finding its extension.
 */
package com.oblavel.codebeamer.applet.document.client;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File utilities
 */
public final class FileUtils {

	private static Logger log = Logger.getLogger(FileUtils.class.getName());
	
	private static final char[] RESTRICTED_SYMBOLS = new char[] { '\\', '/', '|', '>', '<' };

	private static final int COPY_STREAM_BUFFER_SIZE = 8192;

	public static File createTempFile(String name) throws IOException {

		// replacing document name restricted symbols
		for (char c : RESTRICTED_SYMBOLS) {
			// Example: "a/b|c.doc" becomes "a_b_c.doc".
			name = name.replace(c, '_');
		}

		// createTempFile only reserves a unique name; that file is deleted and recreated as a
		// directory, registered for deletion at exit.
		File tmpDir = File.createTempFile("CBApplet_", "");
		tmpDir.delete();

		tmpDir.mkdir();
		tmpDir.deleteOnExit();

		File file = new File(tmpDir, name);

		try {
			if (!file.createNewFile()) {
				tmpDir.delete();
				throw new IOException();
			}
		} catch (Exception e) {
			// Fallback when creating the named file throws: a generated name keeping the
			// extension, so a .docx document stays .docx and a name without one gets .notfound.
			String ext = "." + getFileExtention(file);
			file = File.createTempFile("CBApplet_", ext, tmpDir);
			file.deleteOnExit();
		}

		return file;
	}

	public static void copyFile(File dst, byte[] b) throws IOException {

		FileOutputStream output = new FileOutputStream(dst);

		try {
			// A null or empty array leaves an empty file, truncating any earlier content.
			if (b != null && b.length > 0) {
				output.write(b);
			}
		} finally {
			output.close();
		}
	}
	
	/**
	 * Destination comes first; copyStream closes both streams.
	 */
	public static void copyFile(File out, File in) throws IOException {
		copyStream(new FileInputStream(in), new FileOutputStream(out), true);
	}

	public static byte[] getFileContent(File file) throws IOException {
		DataInputStream input = new DataInputStream(new FileInputStream(file));
		try {
			// Sized from file.length() at call time; readFully throws EOFException if the file
			// shrinks meanwhile.
			byte[] result = new byte[(int) file.length()];
			input.readFully(result);
			return result;
		} finally {
			input.close();
		}
	}
	
	public static long copyStream(InputStream in, OutputStream out, boolean closeOut)
	throws IOException {
		try {
			byte[] buf = new byte[COPY_STREAM_BUFFER_SIZE];
			long totalBytes = 0;
			int bytesRead = 0;

			while ((bytesRead = in.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
				totalBytes += bytesRead;
			}

			out.flush();
			return totalBytes;
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				log.log(Level.SEVERE, "Couldn't close input stream");
			}
			// The input is always closed, the output only when closeOut is true; close errors are
			// only logged.
			if (closeOut) {
				try {
					out.close();
				} catch (IOException ex) {
					log.log(Level.SEVERE, "Couldn't close output stream");
				}
			}
		}
	}

	public static String getFileExtention(File file) {
		String name = file.getName();
		int id = name.lastIndexOf('.');

		// No dot or a trailing dot yields "notfound"; otherwise the lower-cased text after the
		// last dot, so "a.tar.GZ" gives "gz" and ".bashrc" gives "bashrc".
		if ((id == -1) || (id == name.length() - 1)) {
			return "notfound";
		}
		return name.substring(id + 1).toLowerCase();
	}

}
