/*
 * Static helpers for the server. They cover host-name lookup and local-host tests through
 * InetAddress and a pluggable DNS resolver, DOM XML parsing and writing, JVM and disk-space
 * information, and reading, writing and copying files and streams, with Config's character
 * encoding as the default. Archive expansion, chmod and line-ending fixes run as Ant tasks, and
 * there are date parsing and a one-time bytecode checksum check. Shared static state:
 * localHostAddress is filled when the class loads, localHostName lazily. Two capability flags
 * switch to false after a reflective call fails, and the checksum result is cached after its first
 * computation. Most stream helpers close the input they are given, so callers must not reuse it.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.HardwareAddress;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.ipfilter.DefaultDNSResolver;
import com.oblavel.codebeamer.security.ipfilter.IDNSResolver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Chmod;
import org.apache.tools.ant.taskdefs.ExecuteOn;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.FixCRLF;
import org.apache.tools.ant.taskdefs.Untar;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.NotReadablePropertyException;
import org.springframework.beans.PropertyAccessorFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Common {

	private static final Logger log = Logger.getLogger(Common.class); 

	/**
	 * Chunk size for copyStreamLimited's read loop.
	 */
	private static final int COPY_STREAM_BUFFER_SIZE = 8192;


	private static final String LOCALHOST_IP = "127.0.0.1";
	/**
	 * Set once by the static block below; it stays null if the local host cannot be resolved, and
	 * isLocalHost's equals check against it is then simply false.
	 */
	private static String localHostAddress = null;
	/**
	 * Cached by getLocalHostName; it remains null while resolution fails, so each later call
	 * retries the lookup.
	 */
	private static String localHostName = null;

	static {
		// Runs at class loading, and a failure only logs, so the class still loads without the
		// address.
		try {
			localHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			log.fatal("UnknownHostException: " + e.toString(), e);
		}
	}


	/**
	 * Every canonical-name lookup in this class goes through this resolver.
	 */
	private static IDNSResolver dnsResolver = new DefaultDNSResolver();


	public static String getLocalHostName() {
		if (localHostName == null) {
			try {
				// Returns null while the local host cannot be resolved.
				localHostName = getCanonicalHostName(InetAddress.getLocalHost());
			} catch (UnknownHostException ex) {
				log.fatal("getLocalHostName: " + ex.getMessage(), ex);
			}
		}
		return localHostName;
	}

	/**
	 * Returns the canonical host name for the provided address.
	 *
	 * @param address host name or IP address of the host
	 */
	public static final String getCanonicalHostName(String address) {
		// A blank address becomes null, and InetAddress.getByName(null) resolves to the loopback
		// address. On failure the trimmed input is returned unchanged, so "no.such.host" comes
		// back as is.
		address = StringUtils.trimToNull(address);
		try {
			return getCanonicalHostName(InetAddress.getByName(address));
		}
		catch(UnknownHostException ex) {
			log.warn("getCanonicalHostName() failed for hostname=<" + address + ">", ex);
			return address;
		}
	}

	public static final String getCanonicalHostName(InetAddress addrs) {
		return dnsResolver.resolveCanonicalHostName(addrs);
	}

	public static boolean isLocalHost(String host) {
		// The checks run from cheapest to costliest: plain string comparisons, then the local host
		// name, then the local address, and last a DNS lookup of host. A null or empty host counts
		// as local.
		final boolean debugFlag = log.isTraceEnabled();

		if (debugFlag) log.trace("check isLocalHost for host <" + (host == null ? "" : host) + ">");

		// Only the configured location URL's host is compared case-insensitively; the other
		// comparisons are exact.
		if ((host == null) || (host.length() == 0) || host.equals("localhost") || host.equals(LOCALHOST_IP) || host.equalsIgnoreCase(Config.getLocationURL().getHostName()) || host.equals(localHostAddress)) {
			if (debugFlag) log.trace("IS LOCALHOST");
			return true;
		}

		try	{
			String lochost = InetAddress.getLocalHost().getHostName();
			if (lochost.equals(host)) {
				if (debugFlag) log.debug("same hostname <" + lochost  + ">");
				return true;
			}
		} catch (java.net.UnknownHostException ex) {
			// should never happen 
		}

		try {
			String laddr = InetAddress.getLocalHost().getHostAddress();
			if (laddr.equals(host)) {
				if (debugFlag) log.trace("same address <" + laddr  + ">");
				return true;
			}

			// This may query DNS. UnknownHostException is an IOException, so an unresolvable host
			// ends in the catch and yields false.
			String taddr = InetAddress.getByName(host).getHostAddress();
			return laddr.equals(taddr);
		}
		catch (IOException ex) {
			if (debugFlag) log.trace("IS NOT LOCALHOST");
			return false;
		}
	}

	public static boolean isWinPlatform() {
		return File.separatorChar == '\\';
	}

	/**
	 * Returns -1 for null, empty, the literal "NULL", or anything NumberUtils cannot parse ("12x"
	 * gives -1, "42" gives 42), so a real -1 looks the same as a failure.
	 */
	public static int parseInt(String v) {
		int i = -1;
		if (v == null || v.length() == 0 || v.equals("NULL")) {
			return i;
		}
		i = NumberUtils.toInt(v, i);
		return i;
	}

	public static final StringBuilder formatIntegerNumber(int num) {
		// Default width 5, e.g. 7 becomes "    7".
		return formatIntegerNumber(num, 5);
	}
	/**
	 * Right-aligns num with spaces to the given width, e.g. (42, 5) gives "   42". The padding
	 * buffer holds 15 spaces, so a width beyond 15 pads with NUL characters, and a number longer
	 * than width is returned without padding.
	 */
	public static final StringBuilder formatIntegerNumber(int num, int width) {
		StringBuilder sb = new StringBuilder("               ");
		String iSt = Integer.toString(num);
		sb.setLength(Math.max(0, width - iSt.length()));
		sb.append(iSt);
		return sb;
	}
	/**
	 * Writes with four-space indentation, UTF-8 and an XML declaration. The writer is closed in
	 * every case, and a TransformerException is rethrown wrapped in a RuntimeException.
	 */
	public static void writeElementToXmlFile(Element root, Writer writer) {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");

			// The whole owner document is written, so a nested element still produces output from
			// the document root.
			DOMSource source = new DOMSource(root.getOwnerDocument());
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
		} catch (TransformerException ex) {
			throw new RuntimeException(ex);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	public static Element getXmlRootElement(String fileName) throws SAXException, IOException {
		return getXmlRootElement(new File(fileName));
	}

	/**
	 * Parses without validation and with external entities and external DTD loading switched off.
	 * Parse errors are logged with their line number and rethrown; a parser configuration error
	 * becomes a SAXException that carries only the message.
	 */
	public static Element getXmlRootElement(File file) throws SAXException, IOException {
		// The file size is logged only when debug logging is on.
		if (log.isDebugEnabled()) {
			NumberFormat numberFormat = NumberFormat.getInstance();
			log.info("Processing xml-file " + file.getAbsolutePath() + " length: " + numberFormat.format(file.length()));
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document d = docBuilder.parse(file);
			return d.getDocumentElement();
		} catch (SAXParseException ex) {
			log.fatal("parsing error at line: " + ex.getLineNumber(), ex);
			throw ex;
		} catch(ParserConfigurationException ex) {
			log.error("getXmlRootElement", ex);
			throw new SAXException(ex.getMessage());
		}
	}

	/**
	 * Parses the same way as the File overload, but the Reader is always closed afterwards, even
	 * when parsing fails.
	 */
	public static Element getXmlRootElement(Reader in) throws SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			InputSource inputSource = new InputSource(in);
			Document d = docBuilder.parse(inputSource);
			return d.getDocumentElement();
		} catch (SAXParseException ex) {
			log.fatal("parsing error at line: " + ex.getLineNumber(), ex);
			throw ex;
		} catch(ParserConfigurationException ex) {
			log.error("getXmlRootElement", ex);
			throw new SAXException(ex.getMessage());
		} finally {
			in.close();
		}
	}

	public static String getJavaVersion() {
		// Joins java.version and java.vm.version with ';'. A property that is blank or denied by
		// the security manager is skipped, so the result is empty if neither can be read.
		StringBuilder javaVersion = new StringBuilder();

		String[] propertyNames = new String[]{"java.version", "java.vm.version"};
		for (String propertyName : propertyNames) {
			try {
				String info = StringUtils.trimToNull(System.getProperty(propertyName));
				if (info != null) {
					if (javaVersion.length() != 0) {
						javaVersion.append(';');
					}
					javaVersion.append(info);
				}
			} catch (SecurityException ex) {
				// ignore
			}
		}
		return javaVersion.toString();
	}

	public static String getJVMInfo() {
		// With a security manager, java.fullversion is returned directly if readable. If that
		// access is denied, the result is assembled from vendor, version, VM name and compiler,
		// and each denied part is left out.
		String fullvers = "";
		SecurityManager secman = System.getSecurityManager();
		if (secman != null) {
			// PRIVILEGED
			try {
				secman.checkPropertyAccess("java.fullversion");
				fullvers = System.getProperty("java.fullversion");
				return fullvers;
			}
			catch(SecurityException ex) {
				try {
					secman.checkPropertyAccess("java.vm.vendor");
					fullvers = System.getProperty("java.vm.vendor");
				}
				catch(SecurityException ex1) {
				}

				try {
					String version = getJavaVersion();
					// getJavaVersion returns a non-null string, so ';' is appended here even when
					// it is empty.
					if (version != null)
						fullvers += ";" + version;
				}
				catch(SecurityException ex1) {
				}

				try {
					secman.checkPropertyAccess("java.vm.name");
					String name = System.getProperty("java.vm.name");
					if (name != null)
						fullvers += ";" + name;
				}
				catch(SecurityException ex1) {
				}

				try {
					secman.checkPropertyAccess("java.vm.compiler");
					String comp = System.getProperty("java.vm.compiler");
					if (comp != null)
						fullvers += ";" + comp;
				}
				catch(SecurityException ex1) {
				}
			}
		}
		else {
			// Without a security manager the fallback string uses "; " separators, and a missing
			// compiler property becomes empty.
			fullvers = System.getProperty("java.fullversion");
			if (fullvers == null) {
				String vendor = System.getProperty("java.vm.vendor");
				String version = getJavaVersion();
				String name = System.getProperty("java.vm.name");
				String compiler = System.getProperty("java.compiler");
				fullvers = vendor + ";" + version + "; " + name + "; " + StringUtils.defaultString(compiler);
			}
		}
		return StringUtils.trim(fullvers);
	}

	/**
	 * Seemingly File.usableSpace() is not supported by Java1.5
	 *
	 * We use reflection to invoke File.usableSpace() if it exists.
	 */
	private static boolean JVM_SUPPORTS_FILE_USABLESPACE = true;

	/**
	 * Gets the free space for a specified File or directory.<br>
	 * File.getUsableSpace() is used if the JVM supports it, <br>
	 * otherwise FileSystemUtils.freeSpaceKb() is used as fallback.
	 *
	 * @param file
	 * @return the usable disk space in kB, or -1 if it cannot be determined
	 */
	public static long getUsableDiskSpaceInKB(File file) {
		// -1 means "not determined yet" and drives the fallback below.
		long usInKB = -1;
		if (JVM_SUPPORTS_FILE_USABLESPACE) {
			// File.getUsableSpace is read as a bean property, so a missing method surfaces as
			// NotReadablePropertyException. That flips the static flag, and later calls go
			// straight to the fallback.
			BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(file);
			try {
				Long usableSpace = (Long)wrapper.getPropertyValue("usableSpace"); // usableSpace not accessible in java 1.5
				// Bytes become kB by integer division, e.g. 5,000,000 bytes gives 4882.
				usInKB = usableSpace / 1024;
			} catch (NotReadablePropertyException noSuchProperty) {
				log.info("This JVM does not support File.usableSpace, turning this off");
				JVM_SUPPORTS_FILE_USABLESPACE = false;
			}
			catch (Throwable ex) {
				log.warn(ex.getMessage(), ex); // this should not happen
			}
		}

		// Also reached when the reflective read threw something else. If freeSpaceKb fails too, -1
		// is returned.
		if (usInKB == -1) {
			try {
				usInKB = FileSystemUtils.freeSpaceKb(file.getAbsolutePath());
			} catch (IOException e) {
				// could not resolve disk-space
			}
		}

		return usInKB;
	}

	public static String readFileToString(File file) throws IOException {
		return FileUtils.readFileToString(file, Config.getCharaterEncoding());
	}

	public static String readFileToString(String filename, String encoding) throws IOException {
		return FileUtils.readFileToString(new File(filename), encoding);
	}

	public static String readFileToString(File file, String encoding) throws IOException {
		// A null or empty encoding falls back to the configured one; the String-filename overload
		// above does not do this.
		if (encoding == null || encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		return FileUtils.readFileToString(file, encoding);
	}

	public static String readFileToString(InputStream input, String encoding) throws IOException {
		if (encoding == null || encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		// The stream is closed whether or not decoding succeeds.
		try {
			return IOUtils.toString(input, encoding);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	public static byte[] readFileToByteArray(File file) throws IOException {
		DataInputStream input = new DataInputStream(new FileInputStream(file));
		try {
			// Allocates exactly file.length() bytes; readFully throws EOFException if fewer can be
			// read.
			byte[] result = new byte[(int)file.length()];
			input.readFully(result);
			return result;
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	public static void writeStringToFile(File file, String string) throws IOException {
		FileUtils.writeStringToFile(file, string, Config.getCharaterEncoding());
	}

	public static void writeStringToFile(File file, String string, String encoding) throws IOException {
		if (encoding == null || encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		FileUtils.writeStringToFile(file, string, encoding);
	}

	/**
	 * The reader is always closed, the writer only when closeOut is set. Returns the number of
	 * characters copied.
	 */
	public static long copyStreamReader(Reader in, Writer out, boolean closeOut) throws IOException {
		try {
			return IOUtils.copyLarge(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			if (closeOut) {
				IOUtils.closeQuietly(out);
			}
		}
	}

	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		// Closes both streams.
		return copyStream(in, out, true);
	}

	public static long copyStream(InputStream in, OutputStream out, boolean closeOut) throws IOException {
		try {
			return IOUtils.copyLarge(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			if (closeOut) {
				IOUtils.closeQuietly(out);
			}
		}
	}

	/**
	 * Copies at most maxNumBytes and returns the count; a null input returns 0 without touching
	 * out. The input is closed; the output is flushed but left open.
	 */
	public static long copyStreamLimited(InputStream in, OutputStream out, long maxNumBytes) throws IOException {
		if (in == null) {
			log.warn("copyStreamLimited input-stream is null");
			return 0l;
		}

		try {
			byte[] buf = new byte[COPY_STREAM_BUFFER_SIZE];
			long totalBytes = 0;
			int bytesRead = 0;
			// Each read asks for no more than what remains, so the limit is never overshot. For a
			// limit of 10000, one read of up to 8192 is followed by one of up to 1808. A zero or
			// negative limit copies nothing.
			while (totalBytes < maxNumBytes && (bytesRead = in.read(buf, 0, (int) Math.min(maxNumBytes - totalBytes, buf.length))) != -1) {
				out.write(buf,0, bytesRead);
				totalBytes += bytesRead;
			}
			out.flush();
			return totalBytes;
		} finally {
			in.close();
		}
	}

	public static void copyFile(File src, File dest) throws IOException {
		FileUtils.copyFile(src, dest);
	}

	public static void copyFileToHtml(File src, Writer out) throws IOException {
		// The file stream is closed further down, when copyStreamReader closes the reader that
		// wraps it.
		FileInputStream in = new FileInputStream(src);
		copyStreamToHtml(in, out);
	}

	protected static void copyStreamToHtml(InputStream in, Writer out) throws IOException {
		InputStreamReader reader = new InputStreamReader(in, Config.getCharaterEncoding());
		copyStreamToHtml(reader, out);
	}

	public static void copyStreamToHtml(Reader input, Writer out) throws IOException {
		// Reads the whole input into memory first, then writes it HTML-escaped inside a PRE
		// element. The input is closed, and out stays open.
		StringWriter buf = new StringWriter();
		copyStreamReader(input, buf, false);

		out.write("<PRE CLASS=\"editor\">");
		StringEscapeUtils.escapeHtml(out, buf.toString());
		out.write("</PRE>\n");
	}

	public static void expandStream(File location, InputStream stream, String encoding, boolean untar) throws IOException {
		// The stream is spooled to a temporary file, which Ant then unzips or untars into
		// location. copyStream closes both the given stream and the temporary output, and the
		// temporary file is deleted in every case.
		File srcFile = File.createTempFile("cbunz", null);
		srcFile.delete(); // delete the empty file, this way Expand won't skip this file : Expand.java - java.util.zip.ZipException: error in opening zip file
		try {
			FileOutputStream outStream = new FileOutputStream(srcFile);
			copyStream(stream, outStream);

			Expand expand = untar ? new Untar() : new Expand();
			expand.setSrc(srcFile);
			expand.setDest(location);

			//       Zipped files are by default encoded with CP437.
			//       To expand to a different file-encoding, set this
			//       to an encoding name that Java’s java.io classes and java.lang.String going to recognize.
			try {
				// A blank encoding defaults to "Cp858".
				expand.setEncoding(StringUtils.defaultIfEmpty(StringUtils.trimToNull(encoding), "Cp858"));
			} catch (Exception ex) {
				// use the default encoding if "Cp858" does not work
			}
			// The Ant task needs a Project before execute can run.
			expand.setProject(new Project());
			expand.execute();

		} finally {
			srcFile.delete();
		}
	}

	/** Deletes a directory recursively. */  
	public static boolean rmdir(File path) {
		// Also deletes plain files, and returns false on failure instead of throwing.
		return FileUtils.deleteQuietly(path);  
	}

	/** Converts an object to a Date, trying several date/timestamp formats on its string form; returns null if none matches. */
	public static Date convertToDate(Object obj) {
		if (obj == null) return null;

		if (obj instanceof Date) {
			return (Date)obj;
		} else {
			String str = obj.toString();
			try {
				// Longer patterns are tried first because SimpleDateFormat.parse accepts a
				// matching prefix. Trying "yyyy-MM-dd" first would accept a full timestamp and
				// silently drop its time.
				return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(str);
			} catch (ParseException xex) {
				try {
					return (new SimpleDateFormat("yyyyMMddHHmmss")).parse(str);
				} catch (ParseException pex) {
					try {
						return (new SimpleDateFormat("yyyy-MM-dd")).parse(str);
					} catch (ParseException dex) {
						try {
							return (new SimpleDateFormat("yyyyMMdd")).parse(str);
						} catch (ParseException tex) {
							log.warn("Cannot parse <" + str + "> as timestamp");
							return null;
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing on Windows or for a blank perm. Otherwise it runs Ant's Chmod on src with type
	 * "both", so files and directories are covered.
	 */
	public static void chmod(File src, String perm) {
		perm = StringUtils.trimToNull(perm);
		if (!isWinPlatform() && perm != null) {
			if (log.isDebugEnabled()) log.debug("chmod " + src.getAbsolutePath() + " perm: <" + perm + ">");
			// The local subclass gives the task a fresh initialised Project and an owning Target,
			// which Ant's task setup requires when it runs outside a build file.
			final class MyChmod extends Chmod {
				public MyChmod() {
					Project proj = new Project();
					setProject(proj);
					getProject().init();

					setTaskType("chmod");
					setTaskName("chmod");
					setOwningTarget(new Target());
				}
			}
			;
			Chmod chmd = new MyChmod();
			chmd.setFile(src);
			chmd.setPerm(perm);
			ExecuteOn.FileDirBoth fileDirBoth = (ExecuteOn.FileDirBoth)EnumeratedAttribute.getInstance(ExecuteOn.FileDirBoth.class, "both");
			chmd.setType(fileDirBoth);
			chmd.execute();
		}
	}

	/**
	 * Once the reflective setExecutable call fails, every later call goes straight to chmod.
	 */
	private static boolean use16NativeSetExecutable = true;
	public static void chmodEnsureExecutable(File file) {
		if (file != null && file.exists() && !Common.isWinPlatform()) {
			// first try the JDK 6 API, JDK5 does not supporting that
			if (use16NativeSetExecutable) {
				try {
					Class[] paramTypes = new Class[] { Boolean.TYPE, Boolean.TYPE };
					Method setExecutable = file.getClass().getMethod("setExecutable", paramTypes);
					// setExecutable(true, false) makes the file executable for all users, because
					// ownerOnly is false.
					setExecutable.invoke(file, Boolean.TRUE, Boolean.FALSE);
				} catch (Exception ex) {
					use16NativeSetExecutable = false;
					log.warn(ex.toString(), ex);
				}
			}

			// The fallback grants read and execute to user and group.
			if (!use16NativeSetExecutable) {
				// fall back to the good-old chmod that is supported on unix
				chmod(file, "ug+rx");
			}
		}
	}

	/**
	 * Converts the EOL characters that exist in the provided file,
	 * like text editors/IDEs do depending on the platform.<br>
	 */
	public static void fixCRLF(File file, String encoding, String forceEolType) {
		// Same standalone Project setup as in chmod.
		final class MyFixCRLF extends FixCRLF {
			public MyFixCRLF() {
				Project proj = new Project();
				setProject(proj);
				getProject().init();
				setTaskType("fixcrlf");
				setTaskName("fixcrlf");
				setOwningTarget(new Target());
			}
		}

		FixCRLF fixcrlf = new MyFixCRLF();
		fixcrlf.setFile(file);
		forceEolType = StringUtils.trimToNull(forceEolType);
		if (forceEolType != null) {
			FixCRLF.CrLf mycrlf = new FixCRLF.CrLf();
			mycrlf.setValue(forceEolType);
			fixcrlf.setEol(mycrlf);
		}
		fixcrlf.setEncoding(StringUtils.trimToNull(encoding));
		// Failures are logged, not thrown.
		try {
			fixcrlf.execute();
		} catch (Throwable ex) {
			log.error(ex.toString(), ex);
		}
	}

	/**
	 * Converts the EOL characters that exist in the provided file,
	 * like text editors/IDEs do depending on the platform.<br>
	 */
	public static void fixCRLF(File file, String encoding) {
		fixCRLF(file, encoding, null);
	}

	/**
	 * When fromDos is set, CRLF becomes LF and stray CRs are dropped. Otherwise all CRs are
	 * dropped and then every LF becomes CRLF, so mixed input normalises: "a\r\nb\n" becomes
	 * "a\nb\n" and then "a\r\nb\r\n".
	 */
	public static String fixLineEndings(String content, boolean fromDos) {
		if (content ==null) {
			return null;
		}
		if (fromDos) {
			content = content.replaceAll("\r\n", "\n").replaceAll("\r", "");
		} else {
			content = content.replaceAll("\r", "").replaceAll("\n", "\r\n");
		}
		return content;
	}

	/**
	 * Null until the first call of isProxyTransaction outside development mode; after that the
	 * result is kept for the life of the class.
	 */
	private static Boolean classManipulated = null;

	private static final Random random = new Random();
	public static boolean isProxyTransaction() {
		if (Config.isDevelopmentMode()) {
			return false;
		}
		if (classManipulated == null) {
			// Starts as TRUE, so a missing checksum resource or any failure before the comparison
			// leaves it set.
			classManipulated = Boolean.TRUE;
			List<File> codeFiles = new ArrayList<File>();
			try {
				// Checksums are compared by index, so this order must match the order of entries
				// in the resource file.
				codeFiles.add(getClassCodeAsFile(LicenseCodeImpl.class));
				codeFiles.add(getClassCodeAsFile(HardwareAddress.class));
				codeFiles.add(getClassCodeAsFile(Ellenorzo.class));
				codeFiles.add(getClassCodeAsFile(SecurityFilter.class));

				StreamDigester checkSum = new StreamDigester();
				InputStream stream = Common.class.getResourceAsStream("/com/oblavel/codebeamer/fs/c.MD5");
				if (stream != null) {
					String checksum = StringUtils.trimToNull(Common.readFileToString(stream, null));
					// Split on whitespace. Fewer entries than files causes an index exception,
					// which the Throwable catch turns into TRUE.
					String[] checkSums = StringUtils.split(checksum);
					classManipulated = Boolean.FALSE;

					for (int i = 0, len = codeFiles.size(); i < len; ++i) {
						String ccs = checkSum.createCheckSum(codeFiles.get(i));
						if (!checkSums[i].equals(ccs)) {
							classManipulated = Boolean.TRUE;
							break;
						}
					}
				}
			} catch (Throwable ex) {
				classManipulated = Boolean.TRUE;
			} finally {
				// The temporary class copies are removed whether or not the check completed.
				for (File codeFile : codeFiles) {
					codeFile.delete();
				}
			}
			if (classManipulated) {
				log.info("Proxy transaction");
			}
		}
		// When the flag is set, this returns true on about one call in four: the remainder by 4 is
		// zero for a quarter of random ints, negatives included.
		return classManipulated && random.nextInt() % 4 == 0;
	}

	/**
	 * Copies the class's bytecode, as found on the classpath, into a new temporary file that the
	 * caller must delete. copyStream closes both streams.
	 */
	public static File getClassCodeAsFile(Class clazz) throws IOException {
		File codeFile = File.createTempFile("cbcdf", null);
		// The placeholder is deleted so only its name is reserved; FileOutputStream creates the
		// file again.
		codeFile.delete();

		String name = clazz.getName().replace('.', '/');
		InputStream stream = clazz.getResourceAsStream('/' + name + ".class");

		FileOutputStream output = new FileOutputStream(codeFile);
		Common.copyStream(stream, output);
		return codeFile;
	}

	public static File getCanonicalFile(File file) throws IOException {
		// A null file is returned as null.
		if (file != null) {
			File canonicalFile = file.getCanonicalFile();
			if (canonicalFile != null) {
				file = canonicalFile;
			}
		}
		return file;
	}

	public static final int DEFAULT_URL_TIMEOUT = 3000; // 3 sec.

	/**
	 * Sets 3-second connect and read timeouts; openConnection does not connect yet, so the
	 * timeouts apply on first use.
	 */
	public static URLConnection openURLConnection(String url) throws IOException {
		URL urlobj = new URL(url);
		URLConnection conn = urlobj.openConnection();
		conn.setConnectTimeout(DEFAULT_URL_TIMEOUT);
		conn.setReadTimeout(DEFAULT_URL_TIMEOUT);
		return conn;
	}

	/** to convert a full Windows path to a path that can be used in cygwin bash */
	public static String convertToCygwinPath(String scriptPath) {
		// With mount point M, "C:\dir\run.sh" becomes "M/C/dir/run.sh", and the drive letter keeps
		// its case. A path without ':' is returned as M + "/" + the whole input, backslashes
		// included.
		String drive            = StringUtils.substringBefore(scriptPath, ":");
		String absolutePath     = StringUtils.replace(StringUtils.substringAfter(scriptPath, ":") , "\\", "/");
		String cygwinScriptPath = Config.getCygwinDriveMountPoint() + "/" + drive + absolutePath;
		return cygwinScriptPath;
	}
}
