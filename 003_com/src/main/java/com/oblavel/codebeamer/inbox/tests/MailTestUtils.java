package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.MailParser;
import com.oblavel.codebeamer.inbox.MailUtils;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.ReceivedMailBean.Part;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * An utils for Email tests.
 */
public class MailTestUtils {

	private static final Logger logger = Logger.getLogger(MailTestUtils.class);
	
	/**
	 * For a given extracted file name for an email....
	 * @param path the resource path; if null, an empty email is loaded
	 * @return
	 * @throws MessagingException
	 */
	static MimeMessage loadEmail(String path) throws MessagingException {		
		// path from jar
		InputStream is = path == null ? new ByteArrayInputStream("".getBytes()) : MailTestUtils.class.getResourceAsStream(path);
		// The default session is shared across the JVM. The empty properties only matter on the
		// first call, since later calls return the same instance.
		MimeMessage email = new MimeMessage(
				Session.getDefaultInstance(new Properties()), 
				is);
		return email;
	}
	
	/**
	 * Loads an email, for a given file.
	 * 
	 * @param file the file on the file-system.
	 * @return
	 * @throws MessagingException
	 */
	static MimeMessage loadEmail(File file) throws MessagingException, FileNotFoundException {
		// The file stream is handed to MimeMessage and is not closed here.
		InputStream is = new FileInputStream(file);
		MimeMessage email = new MimeMessage(
				Session.getDefaultInstance(new Properties()), 
				is);
		return email;
	}
	
	static ReceivedMailBean parseEmailToReceivedMailBean(MimeMessage email) throws MessagingException, IOException {
		MailParser mailParser = new MailParser();
		// The headers are logged before parsing so a failing parse still leaves the raw headers in
		// the log.
		logger.info("Email headers:" + MailUtils.dumpHeaders(email));
		ReceivedMailBean mailBean = mailParser.analyseMailMessage(email);
		return mailBean;
	}

	/**
	 * Saves the given text to a file.
	 * 
	 * @param filename
	 * @param text
	 * @throws IOException 
	 */
	static void saveAs(String filename, String text) throws IOException {
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(filename));
		// getBytes uses the platform default charset, so non-ASCII text is written differently on
		// different systems.
		os.write(text.getBytes());
		os.close();
	}
	
	/**
	 * Loads a file to a String.
	 * 
	 * @param file
	 * @return
	 * @throws IOException 
	 */
	static String loadFile(File file) throws IOException {
		// loadStream closes the file stream once it has been read.
		return loadStream(new FileInputStream(file));
	}

	/**
	 * Loads a stream to a string.
	 * @param stream
	 * @return
	 * @throws IOException 
	 */
	static String loadStream(InputStream stream) throws IOException {
		InputStream is = new BufferedInputStream(stream);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Common.copyStream(is, buf);
		is.close();
		buf.close();
		// The bytes are decoded with the platform default charset, to match saveAs.
		return new String(buf.toByteArray());
	}

	/**
	 * Gets attachment's content.
	 * @param part
	 * @return
	 * @throws IOException
	 */
	public static ByteArrayOutputStream getAttachmentContent(Part part) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Common.copyStream(part.getAttachment(), buf);
		// The stream is returned open so callers can use size() or toByteArray().
		buf.flush();
		return buf;
	}
}
