/*
 * Static file helpers for the client. createTempFile places a document under a fresh private temp
 * directory with its own, sanitized name where possible. The copyFile overloads write bytes or
 * another file to a destination, and the file-to-file overload goes through copyStream.
 * getFileContent reads a whole file, and getFileExtention returns a lower-cased extension or
 * "notfound".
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

public final class FileUtils {
	private static Logger log = Logger.getLogger(FileUtils.class.getName());
	/**
	 * Each of these characters in a document name is replaced with '_' before the file is created.
	 */
	private static final char[] RESTRICTED_SYMBOLS = new char [] {'\\', '/', '|', '>', '<'};
	private static final int COPY_STREAM_BUFFER_SIZE = 8192;

	public static File createTempFile (String name) throws IOException {
		for (char c : RESTRICTED_SYMBOLS) {
			name = name.replace(c, '_');
		}

		// A unique temp file name is taken, then deleted and recreated as a directory, so every
		// document gets its own directory and can keep its original name.
		File tmpDir = File.createTempFile("CBApplet_", "");
		tmpDir.delete();
		tmpDir.mkdir();
		tmpDir.deleteOnExit();
		File file = new File(tmpDir, name);
		
		try {
			// createNewFile returns false if the name exists, and an unusable name throws; both
			// cases go to the fallback below.
			if (!file.createNewFile()) {
				throw new IOException();
			}
		} catch (Exception e) {
			// The file could not be created with its own name:
			// fall back to a generated name keeping the extension.
			String ext = "." + getFileExtention(file);
			file = File.createTempFile("CBApplet_", ext, tmpDir);
			file.deleteOnExit();
		}
		return file;
	}

	/**
	 * Destination first; the stream is closed even if the write fails.
	 */
	public static void copyFile (File dst, byte[] b) throws IOException {
		FileOutputStream output = new FileOutputStream(dst);
		try {
			output.write(b);
		} finally {
			output.close();
		}
	}
	
	/**
	 * Destination first; copyStream closes both streams.
	 */
	public static void copyFile (File out, File in) throws IOException {
		copyStream (new FileInputStream(in), new FileOutputStream(out), true);
	}
	
	public static byte[] getFileContent(File file) throws IOException {
		DataInputStream input = new DataInputStream(new FileInputStream(file));
		try {
			// Allocates exactly the length at this moment, cast to int; readFully throws
			// EOFException if the file holds fewer bytes by the time it is read.
			byte[] result = new byte[(int) file.length()];
			input.readFully(result);
			return result;
		} finally {
			input.close();
		}
	}

	/**
	 * Returns the number of bytes copied. The input is always closed, and the output only when
	 * closeOut is true; close failures are only logged.
	 */
	public static long copyStream(InputStream in, OutputStream out, boolean closeOut) throws IOException {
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
		// Examples: "Report.DOCX" gives "docx", while "README" and "file." both give "notfound".
		if (id == -1 || id == name.length()-1) return "notfound";
		return name.substring(id+1).toLowerCase();
	}
}
