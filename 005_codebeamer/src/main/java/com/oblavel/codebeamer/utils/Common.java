package com.oblavel.codebeamer.utils;

import com.google.common.base.Function;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.ipfilter.DefaultDNSResolver;
import com.oblavel.codebeamer.security.ipfilter.IDNSResolver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.XmlStreamReader;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Chmod;
import org.apache.tools.ant.taskdefs.ExecuteOn;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.FixCRLF;
import org.apache.tools.ant.taskdefs.Untar;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * common functions
 */
public class Common {
	private static final Logger log = Logger.getLogger(Common.class);

	private static final int COPY_STREAM_BUFFER_SIZE = 1024 * 8;

	/**
	 * anchor char in the url
	 */
	public static final String ANCHOR_CHAR = "#";

	/**
	 * returns the url after the anchor char otherwise an empty string
	 *
	 * @param tocURL
	 * @return
	 */
	public static String getAnchor(String tocURL) {
		return StringUtils.substringAfter(tocURL, ANCHOR_CHAR);
	}

	/**
	 * the local host, initialized by ${link #getLocalHostName} method.
	 */
	private static String localHostName = null;

	/**
	 * returns the local hostname
	 * @return
	 */
	public static String getLocalHostName() {
		// The name is resolved once and cached. There is no synchronisation, so concurrent first
		// calls may each resolve it, but they store the same kind of value.
		if (localHostName == null) {
			try {
				localHostName = getCanonicalHostName(InetAddress.getLocalHost());
			} catch (UnknownHostException ex) {
				// On failure a fixed placeholder is cached, and lookup is not retried later.
				localHostName = "unresolved-host";
				log.fatal("getLocalHostName: " + ex.getMessage(), ex);
			}
		}
		return localHostName;
	}

	/**
	 * Resolve the canonical hostname for the specified hostname.
 	 *
	 * returns the canonical host name
	 * @param hostName
	 * @return
	 */
	public static final String getCanonicalHostName(String hostName) {
		// A blank name becomes null before lookup. On failure the trimmed name, or null, is
		// returned instead of throwing.
		hostName = StringUtils.trimToNull(hostName);
		try {
			return getCanonicalHostName(InetAddress.getByName(hostName));
		} catch (UnknownHostException ex) {
			log.warn("getCanonicalHostName() failed for hostname=<" + hostName + ">", ex);
			return hostName;
		}
	}

	private static IDNSResolver dnsResolver = new DefaultDNSResolver();

	/**
	 * Resolve the canonical hostname for the specified address.
	 *
	 * returns the canonical host name
	 * @param address
	 * @return
	 */
	public static final String getCanonicalHostName(InetAddress address) {
		return dnsResolver.resolveCanonicalHostName(address);
	}

	/**
	 * is the host local ?
	 * @param hostname
	 * @return
	 */
	public static boolean isLocalHost(String hostname) {
		// A blank hostname counts as local.
		if (StringUtils.isBlank(hostname)) {
			return true;
		}

		// The host of the configured location URL is treated as local before the socket-based
		// check is tried.
		if (hostname.equalsIgnoreCase(Config.getLocationURL().getHostName())) {
			return true;
		}

		return SocketUtils.isLocalHost(hostname);
	}

	/**
	 * returns true if the platform is ms win
	 * @return
	 */
	public static boolean isWinPlatform() {
		return (File.separatorChar == '\\');
	}

	/**
	 * parse a string to Integer value
	 * @param v
	 * @return -1 if the string is invalid
	 */
	public static int parseInt(String v) {
		int i = -1;

		// Null, empty and the literal "NULL" all map to -1. Any other non-numeric text also gives
		// -1 through the toInt default.
		if(v != null && v.length() != 0 && !v.equals("NULL")) {
			i = NumberUtils.toInt(v, i);
		}

		return i;
	}

	/**
	 * Parse an integer number into the given StringBuffer (of at least default length)
	 *
	 * @param num
	 * @return
	 */
	public static final StringBuilder formatIntegerNumber(int num) {
		return formatIntegerNumber(num, 5);
	}

	/**
	 * Parse an integer number into the given StringBuffer (of at least default length)
	 *
	 * @param num
	 * @param width
	 * @return
	 */
	public static final StringBuilder formatIntegerNumber(int num, int width) {
		// The initial content supplies the padding characters, so it must be at least as long as
		// any width passed in.
		StringBuilder sb = new StringBuilder("               ");

		String iSt = Integer.toString(num);
		// The builder starts with 15 spaces and is cut to the padding length, so the number is
		// right-aligned. For num=42 and width=5, the length is set to 3 and the result is "   42".
		// The setLength call cannot add more than 15 spaces of padding, because the NUL characters
		// it adds past the initial content are not spaces.
		sb.setLength(Math.max(0, width - iSt.length()));
		sb.append(iSt);

		return sb;
	}

	/**
	 * write the given root xml element to the writer
	 *
	 * @param root
	 * @param writer
	 */
	public static void writeElementToXmlFile(Element root, Writer writer) {
		try{
		    TransformerFactory transformerFactory = TransformerFactory.newInstance();
		    Transformer transformer = transformerFactory.newTransformer();
		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");

		    // The whole owning document is serialised, not just the given element.
		    DOMSource source = new DOMSource(root.getOwnerDocument());
		    StreamResult result = new StreamResult(writer);

		    transformer.transform(source, result);
		}catch(TransformerException ex){
			throw new RuntimeException(ex);
		}finally {
			// The writer is closed even on success, so callers cannot write anything after the
			// XML.
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * parse the file and returns the root xml element
	 *
	 * @param filename
	 * returns
	 * @throws SAXException, IOException
	 */
	public static Element getXmlRootElement(String filename) throws SAXException, IOException {
		return getXmlRootElement(new File(filename));
	}

	/**
	 * parse the file and returns the root xml element
	 *
	 * @throws SAXException, IOException
	 */
	public static Element getXmlRootElement(File file) throws SAXException, IOException {
		// The file size is formatted only when debug logging is on, although the message itself is
		// written at info level.
		if (log.isDebugEnabled()) {
			NumberFormat numberFormat = NumberFormat.getInstance();
			log.info("Processing xml-file " + file.getAbsolutePath() + " length: " + numberFormat.format(file.length()));
		}
		return getXmlRootElement(new XmlStreamReader(file));
	}

	/**
	 * parse the reader and returns the root xml element
	 *
	 * @throws SAXException, IOException
	 */
	public static Element getXmlRootElement(Reader in) throws SAXException, IOException {
		return parseXml(in).getDocumentElement();
	}

	/**
	 * parse the reader and returns the document
	 *
	 * @throws SAXException, IOException
	 */
	public static Document parseXml(Reader in) throws SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		try {
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			InputSource inputSource = new InputSource(in);
			return docBuilder.parse(inputSource);
		} catch (SAXParseException ex) {
			log.fatal("parsing error at line: " + ex.getLineNumber(), ex);
			throw ex;
		} catch (ParserConfigurationException ex) {
			log.error("getXmlRootElement", ex);
			// Configuration errors are rethrown as SAXException, keeping the declared exceptions
			// of the method the same.
			throw new SAXException(ex.getMessage());
		} finally {
			// The reader is always closed, even when parsing fails, so callers must not reuse it
			// afterwards.
			in.close();
		}
	}

	/**
	 * Converts JAXP NodeList to DOM ArrayList.
	 */
	public static List<Node> convertNodeListToNodes(NodeList nodes) {
		if (nodes == null || nodes.getLength() == 0) {
			return Collections.emptyList();
		}

		List<Node> list = new ArrayList<Node>(nodes.getLength());

		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i));
		}

		return list;
	}

	/**
	 * Pretty print xml NodeList in sane format.
	 *
	 * @param nodes
	 */
	public static final String prettyPrintXML(NodeList nodes) throws Exception {
		Node[] nodeArray = convertNodeListToNodes(nodes).toArray(new Node[0]);
		return prettyPrintXML(nodeArray);
	}

	/**
	 * Pretty print xml NodeList in sane format.
	 *
	 * @param nodes
	 */
	public static final String prettyPrintXML(Node... nodes) throws Exception {
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		final int indent = 4;
		tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
		// The indent amount is set under both the xslt and the xalan property names, so
		// indentation works with either transformer implementation.
		tf.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", String.valueOf(indent));
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		Writer out = new StringWriter();
		// Nodes are written one after another into the same writer. With OMIT_XML_DECLARATION set,
		// the result has no declaration between nodes.
		for (Node node : nodes) {
			tf.transform(new DOMSource(node), new StreamResult(out));
		}

		return out.toString();
	}

	/**
	 * Returns the Java version(s).
	 *
	 * @return The Java version(s).
	 */
	public static String getJavaVersion() {
		StringBuilder javaVersion = new StringBuilder();

		String[] propertyNames = { "java.version", "java.vm.version" };
		for (String propertyName : propertyNames) {
			try {
				String info = StringUtils.trimToNull(System.getProperty(propertyName));

				if (info != null) {
					if (javaVersion.length() != 0) {
						javaVersion.append(';');
					}
					javaVersion.append(info);
				}
			} catch (SecurityException securityException) {
				// ignoring this
			}
		}

		return javaVersion.toString();
	}

	/**
	 * Returns the Java virtual machine information.
	 *
	 * @return The virtual machine information given by "java.fullversion" if it is visible, or another useful
	 *         information.
	 */
	public static String getJVMInfo() {
		String fullvers = "";

		SecurityManager secman = System.getSecurityManager();
		if (secman != null) {
			try {
				// With a security manager present, java.fullversion is returned as soon as it is
				// readable. Otherwise the vendor, version, VM name and compiler properties are
				// joined with ';' where permitted.
				secman.checkPropertyAccess("java.fullversion");
				fullvers = System.getProperty("java.fullversion");
				return fullvers;
			} catch(final SecurityException ex) {
				// No permission
			}
			try {
				secman.checkPropertyAccess("java.vm.vendor");
				fullvers = System.getProperty("java.vm.vendor");
			} catch(final SecurityException ex) {
				// No permission
			}

			try {
				String version = getJavaVersion();
				if (version != null) {
					fullvers += ";" + version;
				}
			} catch(final SecurityException ex) {
				// No permission
			}

			try {
				secman.checkPropertyAccess("java.vm.name");
				String name = System.getProperty("java.vm.name");
				if (name != null) {
					fullvers += ";" + name;
				}
			} catch(final SecurityException ex) {
				// No permission
			}

			try {
				secman.checkPropertyAccess("java.vm.compiler");
				String comp = System.getProperty("java.vm.compiler");
				if (comp != null) {
					fullvers += ";" + comp;
				}
			} catch(final SecurityException ex) {
				// No permission
			}
		} else {
			fullvers = System.getProperty("java.fullversion");

			if(fullvers == null) {
				String vendor = System.getProperty("java.vm.vendor");
				String version = getJavaVersion();
				String name = System.getProperty("java.vm.name");
				String compiler = System.getProperty("java.compiler");

				// Null vendor or name values become the text "null" in this string. Only the
				// compiler is defaulted to an empty string.
				fullvers = vendor + ";" + version + "; " + name + "; " + StringUtils.defaultString(compiler);
			}
		}

		return StringUtils.trim(fullvers);
	}

	/*
	  * Check is file is executable
	  */
	public static boolean canExecute(File file) {
		try {
			// canExecute is found by reflection. If the call throws, any regular file is reported
			// as executable.
			Method setExecutable = file.getClass().getMethod("canExecute");
			Boolean canExecute = (Boolean)setExecutable.invoke(file);
			return (canExecute != null) && canExecute.booleanValue();
		} catch (Throwable ex) {
			return file.isFile();
		}
	}

	/*
	  * read all data from an input file as string
	  */
	public static String readFileToString(File file) throws IOException {
		return FileUtils.readFileToString(file, Config.getCharaterEncoding());
	}

	/**
	 * read all data from an input file with the given encoding
	 *
	 * @param filename
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public static String readFileToString(String filename, String encoding) throws IOException {
		return FileUtils.readFileToString(new File(filename), encoding);
	}

	/*
	  * read all data from an input file with the given encoding
	  */
	public static String readFileToString(File file, String encoding) throws IOException {
		// A null or empty encoding falls back to the configured character encoding.
		if (encoding == null ||  encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		return FileUtils.readFileToString(file, encoding);
	}

	/**
	 * read all data from an input file with the given encoding
	 * @param input
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public static String readFileToString(InputStream input, String encoding) throws IOException {
		if (encoding == null ||  encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		try {
			return IOUtils.toString(input, encoding);
		} finally {
			// The input stream is closed even when decoding fails.
			IOUtils.closeQuietly(input);
		}
	}

	/*
	  * read all data from file as byte array
	  */
	public static byte[] readFileToByteArray(File file) throws IOException {
		DataInputStream input = new DataInputStream(new FileInputStream(file));
		try {
			// The array is sized from file.length() cast to int, so files over 2 GB overflow the
			// size. readFully throws EOFException if the file shrinks before it is read.
			byte fileContent[] = new byte[(int) file.length()];
			input.readFully(fileContent);
			return fileContent;
		}
		finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * write string to a file with the current encoding
	 * @param file
	 * @param buf
	 */
	public static void writeStringToFile(File file, String buf) throws IOException {
		FileUtils.writeStringToFile(file, buf, Config.getCharaterEncoding());
	}
	
	/**
	 * write string to a file with the given encoding
	 * @param file
	 * @param buf
	 * @param encoding
	 */
	public static void writeStringToFile(File file, String buf, String encoding) throws IOException {
		if (encoding == null ||  encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		FileUtils.writeStringToFile(file, buf, encoding);
	}

	/**
	 * Copy the input-stream-reader into the output-writer.
	 *
	 * @param in
	 * @param out
	 * @return the number of characters copied
	 * @throws IOException
	 */
	public static long copyStreamReader(Reader in, Writer out, boolean closeOut) throws IOException {
		try {
			return IOUtils.copyLarge(in, out);
		} finally {
			// closeQuitely means if any error occured regardless it is ok to close without
			// problem
			IOUtils.closeQuietly(in);
			if(closeOut) {
				IOUtils.closeQuietly(out);
			}
		}
	}

	/**
	 * Copy the input stream into the output stream.
	 *
	 * @param in
	 * @param out
	 * @return the number of bytes copied
	 * @throws IOException
	 */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStream(in, out, true);
	}

	/**
	 * Copy the input stream into the output stream.
	 *
	 * @param in
	 * @param out
	 * @param closeOut
	 * @return the number of bytes copied
	 * @throws IOException
	 */
	public static long copyStream(InputStream in, OutputStream out, boolean closeOut) throws IOException {
		try {
			SafeStopWatch sw = new SafeStopWatch();
			sw.start();
			long size = IOUtils.copyLarge(in, out);
			sw.stop();
			logCopyTime(in, out, sw, size);
			return size;
		} finally {
			// closeQuitely means if any error occured regardless it is ok to close without
			// problem
			IOUtils.closeQuietly(in);
			if (closeOut) {
				IOUtils.closeQuietly(out);
			}
		}
	}

	/**
	 * @param in
	 * @param out
	 * @param sw
	 */
	@SuppressWarnings("boxing")
	private static void logCopyTime(InputStream in, OutputStream out, SafeStopWatch sw, long size) {
		// Copies over about 1 MB are logged at info level; smaller ones are logged at debug level.
		log.log(
				size > 1000000 ? Level.INFO : Level.DEBUG, 
				"Copied " +size/1024 + "k in " + sw.getLastTaskTimeMillis() + "ms, in:"+ in + ", out:" + out
			);
	}

	/**
	 * Copy the input stream into the output stream with limiting the size of the copied bytes
	 *
	 * @param in
	 * @param out
	 * @param maxNumBytes Max number of bytes to copy
	 * @return the number of bytes copied
	 * @throws IOException
	 */
	public static long copyStreamLimited(InputStream in, OutputStream out, long maxNumBytes) throws IOException {
		// A null input copies nothing and returns 0 instead of throwing.
		if (in == null) {
			log.warn("copyStreamLimited input-stream is null");
			return 0;
		}

		try {
			byte[] buf = new byte[COPY_STREAM_BUFFER_SIZE];
			long totalBytes = 0;
			int bytesRead = 0;
			// Each read asks for no more than the bytes still allowed, so the total never exceeds
			// maxNumBytes. With a limit of 10000 and an 8192-byte buffer, the first read asks for
			// 8192 and the second for 1808.
			while ((totalBytes < maxNumBytes) && ((bytesRead = in.read(buf, 0, (int)(Math.min(maxNumBytes - totalBytes, buf.length)))) != -1)) {
				out.write(buf, 0, bytesRead);
				totalBytes += bytesRead;
			}
			out.flush();
			return totalBytes;
		} finally {
			// Only the input is closed here; the output stays open for the caller, unlike
			// copyStream.
			in.close();
		}
	}

	/**
	 * copy a file to the destination
	 *
	 * @param src
	 * @param dest
	 * @throws IOException
	 */
	public static void copyFile(File src, File dest) throws IOException {
		FileUtils.copyFile(src, dest);
	}

	/**
	 * copy a file to the html writer with escaping strings
	 */
	public static void copyFileToHtml(File src, Writer out) throws IOException {
		copyFileToHtml(src, out, null);
	}

	/**
	 * copy a file to the html writer with escaping strings using the given encoding
	 */
	public static void copyFileToHtml(File src, Writer out, String encoding) throws IOException {
		FileInputStream in = new FileInputStream(src);
		copyStreamToHtml(in, out, encoding);
	}

	/**
	 * Copy the input stream into the html PRE writer (an ENCODING is omited)
	 */
	protected static void copyStreamToHtml(InputStream in, Writer out) throws IOException {
		copyStreamToHtml(in, out, null);
	}

	/**
	 * Copy the input stream into the html PRE writer with escaping strings using the given encoding
	 */
	protected static void copyStreamToHtml(InputStream in, Writer out, String encoding) throws IOException {
		InputStreamReader reader = new InputStreamReader(in, StringUtils.isNotEmpty(encoding) ? encoding:Config.getCharaterEncoding());
		copyStreamToHtml(reader, out);
	}

	/**
	 * copy the input stream into the html writer in PRE tag with escaping strings
	 *
	 * @param input
	 * @param out
	 * @throws IOException
	 */
	public static void copyStreamToHtml(Reader input, Writer out) throws IOException {
		StringWriter buf = new StringWriter();
		// The whole input is buffered in memory before escaping, so the PRE tags surround the
		// complete escaped text.
		copyStreamReader(input, buf, false);
		out.write("<PRE CLASS=\"editor\">");
		StringEscapeUtils.escapeHtml(out, buf.toString());
		out.write("</PRE>\n");
	}

	/**
	 * Create a new temporary File as directory in the default temporary-file directory.
	 *
	 * @param prefix
	 * @param suffix
	 * @return
	 * @throws IOException
	 */
	public static File createTempDirectory(String prefix, String suffix) throws IOException {
		// createTempFile reserves a unique name. The file is then deleted and a directory is
		// created under the same name. The results of delete and mkdir are not checked.
		File tempDirectory = File.createTempFile(prefix, suffix);
		tempDirectory.delete();
		tempDirectory.mkdir();
		return tempDirectory;
	}

	/**
	 * expand the input-stream into the given location using tar or zip
	 *
	 * @param location
	 * @param stream
	 * @param encoding
	 * @param untar
	 * @throws IOException
	 */
	public static void expandStream(File location, InputStream stream, String encoding, boolean untar) throws IOException {
		// The temp file is used only to get a unique name. It is deleted at once and recreated by
		// the FileOutputStream below.
		File srcFile = File.createTempFile("cbunz", null);
		srcFile.delete();

		try {
			FileOutputStream outStream = new FileOutputStream(srcFile);
			// copyStream closes both streams, so the archive is complete on disk before Expand
			// reads it.
			copyStream(stream, outStream);

			Expand expand = untar ? new Untar():new Expand();
			expand.setSrc(srcFile);
			expand.setDest(location);

			try {
				// A blank or null encoding falls back to Cp858 for entry names. Failures from
				// setEncoding are ignored, so expansion still runs.
				expand.setEncoding(StringUtils.defaultIfEmpty(StringUtils.trimToNull(encoding), "Cp858"));
			} catch (Exception ex) {
				// ignoring this
			}

			// Ant tasks need a Project before execute(); a fresh one is made for each call.
			expand.setProject(new Project());
			expand.execute();
		} finally {
			// The temp archive is removed whether or not expansion succeeds.
			srcFile.delete();
		}
	}

	/**
	 * expand and process the input-stream into a temp location using tar or zip
	 *
	 * @param stream
	 * @param encoding
	 * @param untar
	 * @param processExtracted
	 * @throws IOException
	 */
	public static <Output> Output expandStreamAndProcess(InputStream stream, String encoding, boolean untar, Function<File, Output> processExtracted) throws IOException {
		File tempDirectory = Common.createTempDirectory("cbun", null);

		Output result = null;

		try {
			expandStream(tempDirectory, stream, encoding, untar);
			result = processExtracted.apply(tempDirectory);
		} finally {
			// The extracted tree is deleted once processExtracted returns, so the function must
			// not return a File or any data that still points into tempDirectory.
			FileUtils.deleteQuietly(tempDirectory);
		}

		return result;
	}

	/**
	 * expand and process the input-stream into a temp location using tar/tgz or zip depending on filename
	 *
	 * @param servletContext
	 * @param originalFilename
	 * @param stream
	 * @param encoding
	 * @param processExtracted
	 * @return
	 * @throws IOException
	 */
	public static <Output> Output expandStreamAndProcess(ServletContext servletContext, String originalFilename, InputStream stream, String encoding, Function<File, Output> processExtracted) throws IOException {
		String fileName = originalFilename.toLowerCase();
		String mimeType = servletContext.getMimeType(fileName);

		// The MIME type is looked up from the lowercased name. gzip-compressed uploads, such as
		// .tgz or .tar.gz, are unwrapped before the tar or zip step.
		if (StringUtils.contains(mimeType, "gzip")) {
			stream = new GZIPInputStream(stream);
		}

		// A tar or tgz name selects Untar; any other name is treated as zip.
		boolean untar = StringUtils.contains(fileName, ".tar") || StringUtils.contains(fileName, ".tgz");
		return expandStreamAndProcess(stream, encoding, untar, processExtracted);
	}

	/**
	 * Deletes a directory recursively.
	 *
	 * @param path
	 * @return
	 */
	public static boolean rmdir(File path) {
		return FileUtils.deleteQuietly(path);
	}

	/**
	 * Checks if the specified object can be converted to java.util.Date.
	 *
	 * @param obj
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Date convertToDate(Object obj) {
		if (obj == null) {
			return null;
		}

		if (obj instanceof Date) {
			return (Date) obj;
		}

		String str = obj.toString();

		try {
			// Formats are tried from most to least specific. A full timestamp is tried first, so
			// the date-only pattern does not accept its prefix and drop the time.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
		} catch (ParseException xex) {
			try {
				return new SimpleDateFormat("yyyyMMddHHmmss").parse(str);
			} catch (ParseException pex) {
				try {
					return new SimpleDateFormat("yyyy-MM-dd").parse(str);
				} catch (ParseException dex) {
					try {
						return new SimpleDateFormat("yyyyMMdd").parse(str);
					} catch (ParseException tex) {
						// Input that fits none of the four formats gives null rather than an
						// exception.
						log.warn("Cannot parse <" + str + "> as timestamp");
						return null;
					}
				}
			}
		}
	}

	/**
	 * Simple Unix chmod function that only use apache ant fileutils, use carefully!
	 * It returns without effect wor windows and by empty perm.
	 *
	 * @param perm 0644, 644, 0755, 755 ...
	 *
	 * @param src
	 */
	public static void chmod(File src, String perm) {
		chmod(src, perm, false);
	}

	/**
	 * Simple Unix chmod function that only use apache ant fileutils, use carefully!
	 * It returns without effect wor windows and by empty perm.
	 *
	 * @param perm 0644, 644, 0755, 755 ...
	 */
	public static void chmod(File src, String perm, boolean recursive) {
		perm = StringUtils.trimToNull(perm);
		// Windows and blank permissions are a no-op.
		if (isWinPlatform() || perm == null) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("chmod " + src.getAbsolutePath() + " perm: <" + perm +  ">");
		}

		Chmod chmd = new Chmod() {
			{
				// The Ant task needs a project, a task name and an owning target before execute()
				// will run outside a build file.
				setProject(new Project());
				getProject().init();

				setTaskType("chmod");
				setTaskName("chmod");
				setOwningTarget(new Target());
			}
		};

		chmd.setPerm(perm);
		if (recursive) {
			// For recursive mode, every file under src is included, and "both" applies the
			// permission to files and directories.
			chmd.setDir(src);
			chmd.setIncludes("**");
		} else {
			chmd.setFile(src);
		}
		ExecuteOn.FileDirBoth fileDirBoth = (ExecuteOn.FileDirBoth) EnumeratedAttribute.getInstance(ExecuteOn.FileDirBoth.class, "both");
		chmd.setType(fileDirBoth);
		chmd.execute();
	}

	public static void chmodEnsureExecutable(File file) {
		if (file == null || !file.exists() || isWinPlatform()) {
			return;
		}
		// Setting executable with ownerOnly false grants execute permission to all users, not just
		// the owner.
		file.setExecutable(true, false);
	}

	public static void fixCRLF(File file, String encoding) {
		fixCRLF(file, encoding, null);
	}

	public static void fixCRLF(File file, String encoding, String forceEolType) {
		FixCRLF fixcrlf = new FixCRLF() {
			{
				setProject(new Project());
				getProject().init();

				setTaskType("fixcrlf");
				setTaskName("fixcrlf");
				setOwningTarget(new Target());
			}
		};

		fixcrlf.setFile(file);
		forceEolType = StringUtils.trimToNull(forceEolType);
		if (forceEolType != null) {
			FixCRLF.CrLf mycrlf = new FixCRLF.CrLf();
			mycrlf.setValue(forceEolType);
			fixcrlf.setEol(mycrlf);
		}


		// A blank encoding is passed as null, letting FixCRLF use its default.
		fixcrlf.setEncoding(StringUtils.trimToNull(encoding));
		try {
			// Any failure while converting is logged and swallowed, so the file may be left
			// unchanged without the caller knowing.
			fixcrlf.execute();
		} catch (Throwable ex) {
			log.error(ex.toString(), ex);
		}
	}

	/**
	 * fix content line endings to windows or unix style (depending on the fromDos boolean parameter)
	 *
	 * @param content
	 * @param fromDos if true then fix to Unix style else fix to Windows style
	 * @return
	 */
	public static String fixLineEndings(String content, boolean fromDos) {
		if (content == null) {
			return null;
		}

		String EOL;

		if (fromDos) {
			// Input with no carriage return is already in Unix form and is returned unchanged,
			// without copying.
			if (!content.contains("\r")) {
				return content;
			}
			EOL = "\n";
		} else {
			// Windows output is needed only when there is some line break; without one the content
			// is returned unchanged.
			if (!content.contains("\r") && !content.contains("\n")) {
				return content;
			}
			EOL = "\r\n";
		}

		// The capacity is sized at 5% above the input plus 50, leaving room for extra line-ending
		// characters without repeated growth.
		StringWriter converted = new StringWriter((int) (content.length() * 1.05) + 50);
		try {
			fixLineEndings(new StringReader(content), converted, EOL);
		} catch (IOException e) {
			throw new CodebeamerRuntimeException(e);
		}
		StringBuffer buf = converted.getBuffer();

		// trim extra line endings
		if (!content.endsWith("\r") && !content.endsWith("\n")) {
			// A final line ending is written after every line, so one is stripped again when the
			// input did not end with one. For example, "a\r\nb" becomes "a\nb\n" and then "a\nb".
			while(buf.length() > 0 && "\r\n".indexOf(buf.charAt(buf.length() - 1)) != -1) {
				buf.setLength(buf.length() - 1);
			}
		}

		return buf.toString();
	}

	/**
	 * Convert line endings
	 *
	 * @param reader
	 * @param writer
	 * @param newLine
	 * @throws IOException
	 */
	public static void fixLineEndings(Reader reader, Writer writer, String newLine) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(reader);
		BufferedWriter bufferedWriter = new BufferedWriter(writer);

		try {
			String line;
			// readLine accepts \n, \r and \r\n as terminators, so any mix of endings is normalised
			// to newLine.
			while ((line = bufferedReader.readLine()) != null) {
				bufferedWriter.write(line);

				// A null newLine falls back to the platform line separator.
				if (newLine == null) {
					bufferedWriter.newLine();
				} else {
					bufferedWriter.write(newLine);
				}
			}
		} finally {
			// Closing the writer also flushes the buffered output; without this the last chunk
			// would never reach the target writer.
			bufferedWriter.close();
			bufferedReader.close();
		}
	}

	/**
	 * @return true if the current transaction is running in a AOP-Proxy
	 */
	public static boolean isProxyTransaction() {
		return false;
	}

	public static boolean isDockerEnv() {
		File docker = new File("/.dockerenv");
		return docker.exists();
	}

	/**
	 * write the class as a file and return it
	 *
	 * @param clazz
	 * @return
	 */
	public static File getClassCodeAsFile(@SuppressWarnings("rawtypes") Class clazz) throws IOException {
		File codeFile = File.createTempFile("cbcdf", null);
		codeFile.delete();

		String name = clazz.getName().replace('.', '/');
		// The class bytes are read from the classpath. copyStream closes both streams.
		InputStream stream = clazz.getResourceAsStream('/' + name + ".class");
		FileOutputStream output = new FileOutputStream(codeFile);
		copyStream(stream, output);
		return codeFile;
	}

	/**
	 * get the canonical path for the given file and return it
	 *
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static File getCanonicalFile(File file) throws IOException {
		if (file != null) {
			File canonicalFile = file.getCanonicalFile();
			// A null file is returned as null. getCanonicalFile can throw IOException for paths
			// that cannot be resolved.
			if (canonicalFile !=null) {
				file = canonicalFile;
			}
		}

		return file;
	}

	/**
	 * convert the size in bytes to a human readable string
	 *
	 * @param size
	 * @param locale
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static String byteCountToDisplaySize(long size, Locale locale) {
		String displaySize;
		// A null locale falls back to US number formatting, so the decimal separator is a dot.
		NumberFormat fmt = NumberFormat.getInstance(locale == null ? Locale.US : locale);
		fmt.setMaximumFractionDigits(1);

		// Each unit is tested by integer division, picking the largest unit with a whole count of
		// at least 1. For example, 1536 gives 1 for KB and is shown as "1.5 KB". Zero or negative
		// sizes fall through to plain bytes.
		if ((size / (1L << 60)) > 0) {
			displaySize = fmt.format(size / (double)(1L << 60)) + " EB";
		} else if ((size / (1L << 50)) > 0) {
			displaySize = fmt.format(size / (double)(1L << 50)) + " PB";
		} else if ((size / (1L << 40)) > 0) {
			displaySize = fmt.format(size / (double)(1L << 40)) + " TB";
		} else if ((size / (1L << 30)) > 0) {
			displaySize = fmt.format(size / (double)(1L << 30)) + " GB";
		} else if ((size / (1L << 20)) > 0) {
			displaySize = fmt.format(size / (double)(1L << 20)) + " MB";
		} else if ((size / (1L << 10)) > 0) {
			displaySize = fmt.format(size / (double)(1L << 10)) + " KB";
		} else {
			displaySize = String.valueOf(size) + " B";
		}
		return displaySize;
	}

	public static final int DEFAULT_URL_TIMEOUT = 3000;

	/**
	 * open a URL connection with default timeouts
	 *
	 * @param url
	 * @return
	 */
	public static URLConnection openURLConnection(String url) throws IOException {
		URL urlobj = new URL(url);
		// Sets the same limit for connecting and for each read, so a stalled server fails with a
		// timeout after about 3 seconds per phase instead of blocking the caller indefinitely.
		URLConnection conn = urlobj.openConnection();
		conn.setConnectTimeout(DEFAULT_URL_TIMEOUT);
		conn.setReadTimeout(DEFAULT_URL_TIMEOUT);
		return conn;
	}

	/**
	 * convert a script path to cygwin drive mount point path.
	 *
	 * <pre>
	 * example:
	 * 	/c/CodeBeamer/tomcat/webapps/ROOT/WEB-INF/data/2\2008-04-2802:01:00.png
	 * 	C:\CodeBeamer\tomcat\webapps\ROOT/WEB-INF/data/2\2008-04-2802:01:00.png
	 * </pre>
	 *
	 * @param scriptPath
	 * @return
	 */
	public static String convertToCygwinPath(String scriptPath) {
		String drive  = StringUtils.substringBefore(scriptPath, ":");
		String absolutePath = StringUtils.replace(StringUtils.substringAfter(scriptPath, ":"), "\\", "/");
		// The text before the first ':' becomes the drive segment, and the rest has its
		// backslashes turned into slashes. For example, "C:\a\b" becomes mountpoint + "/C/a/b".
		return Config.getCygwinDriveMountPoint() + "/" + drive + absolutePath;
	}

	/**
	 * Returns null if the parameter is not a number representation or
	 * if the parameter is null or empty.
	 *
	 * @param numberString
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Integer tryToCreateInteger(String numberString) {
		try {
			// Blank input becomes null, and createInteger returns null for it. Any parse exception
			// also gives null.
			Integer result = NumberUtils.createInteger(StringUtils.trimToNull(numberString));
			return result;
		} catch (Exception e) {
			// ok
		}

		return null;
	}

	/**
	 * Same as tryToCreateInteger but it throws the exception produced by the parsing failure.
	 *  
	 * @param numberString
	 * @return
	 */
	public static Integer tryToCreateIntegerOrThrowException(String numberString) {
		Integer result = tryToCreateInteger(numberString);
		if (result == null) {
			// The message distinguishes a blank input from text that is not an integer.
			throw new CodebeamerInputValidationException(StringUtils.isNotBlank(numberString) ? 
					numberString + " is not an Integer." : "Empty or null value cannot be converted to Integer.");			
		}
		return result;
	}

	/**
	 * Returns null if the parameter is not a number representation or
	 * if the parameter is null or empty.
	 *
	 * @param numberString
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Double tryToCreateDouble(String numberString) {
		try {
			return NumberUtils.createDouble(StringUtils.trimToNull(numberString));
		} catch (Exception e) {
			// ok
		}

		return null;
	}

	/**
	 * Returns null if the parameter is not a boolean true or false representation or
	 * if the parameter is null or empty.
	 *
	 * @param booleanString
	 * @return
	 */
	public static Boolean tryToCreateBoolean(String booleanString) {
		Boolean result;
		try {
			// Only the exact strings "true" and "false" are accepted. null maps to null, and any
			// other text throws, which is caught here and turned into null.
			result = BooleanUtils.toBoolean(StringUtils.trimToNull(booleanString), "true", "false");
			return result;
		} catch (Exception e) {
			// ok
		}

		return null;
	}
	
	/**
	 * Check String if is html;
	 * @param text
	 * @return
	 */
	public static String escapeIfHtml(String text) {
		String result = text;
		if (StringUtils.isNotBlank(text)) {
			int indexOfOpenTag  = text.indexOf('<');
			int indexOfCloseTag = text.lastIndexOf('>');
			
			// Text is escaped only when it contains a '<' with a '>' somewhere after it. Text
			// without that pair is returned as is.
			if (indexOfOpenTag > -1 && indexOfCloseTag > -1 && indexOfCloseTag > indexOfOpenTag) {
				result = StringEscapeUtils.escapeHtml(text);
			}
		}
		return result;
	}

	
}
