package com.oblavel.codebeamer.utils;

import com.google.common.base.Function;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ConfigUtils;
import com.oblavel.codebeamer.license.HardwareAddress;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.ipfilter.DefaultDNSResolver;
import com.oblavel.codebeamer.security.ipfilter.IDNSResolver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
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
import java.util.Locale;
import java.util.Random;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Commonly used utility functions.
 */
public class Common {

	private static final Logger log = Logger.getLogger(Common.class);

	private static final int COPY_STREAM_BUFFER_SIZE = 8192;

	public static final String ANCHOR_CHAR = "#";

	private static final String LOCALHOST_IP = "127.0.0.1";

	private static String localHostAddress = null;

	private static String localHostName = null;

	static {
		// The address is cached once, when the class loads. If the lookup fails, the field stays
		// null and isLocalHost then simply skips that comparison.
		try {
			localHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			log.fatal("UnknownHostException: " + e.toString(), e);
		}
	}

	private static IDNSResolver dnsResolver = new DefaultDNSResolver();

	private static boolean use16NativeSetExecutable = true;
	
	public static String getAnchor(String url) {
		// This returns an empty string when the URL has no anchor.
		return StringUtils.substringAfter(url, ANCHOR_CHAR);
	}

	/**
	 * @see #getCanonicalHostName(InetAddress)
	 */
	public static String getLocalHostName() {
		// The resolved name is cached after the first call. On failure the cache holds a fixed
		// placeholder name, so the lookup is not retried later.
		if (localHostName==null) {
			try {
				localHostName=getCanonicalHostName(InetAddress.getLocalHost());
			} catch (UnknownHostException ex) {
				localHostName="unresolved-host";
				log.fatal("getLocalHostName: "+ex.getMessage(), ex);
			}
		}
		return localHostName;
	}

	/**
	 * @see #getCanonicalHostName(InetAddress)
	 */
	public static final String getCanonicalHostName(String address) {
		// Blank input becomes null before the lookup. On a failed lookup the trimmed input is
		// returned unchanged, which may be null.
		address=StringUtils.trimToNull(address);
		try {
			String canonicalHostName=getCanonicalHostName(InetAddress.getByName(address));
			return canonicalHostName;
		} catch (UnknownHostException ex) {
			log.warn("getCanonicalHostName() failed for hostname=<"+address+">", ex);
			return address;
		}
	}

	/**
	 * Tries to determine the canonical host name of the given IP address
	 * using the configured DNS resolver.
	 */
	public static final String getCanonicalHostName(InetAddress addrs) {
		return dnsResolver.resolveCanonicalHostName(addrs);
	}

	/**
	 * Optimized version of fast/exact host name comparison to identify that a host
	 * is the localhost.
	 *
	 * Returns true if the given host name is describe the localhost.
	 *
	 * Given host name OK for localhost(s):
	 *
	 * 1) Host name is empty, <i>localhost</i>, <i>127.0.0.1</i>, the host of the
	 * configured location URL or the cached local host address.
	 *
	 * 2) Host name is that the InetAddress.getLocalHost().getHostName()
	 * returns.
	 *
	 * 3) Host address is the that the InetAddress.getLocalHost().getHostAddress()
	 * returns.
	 *
	 * 4) Host name resolved to the same IP address otherwise.
	 */
	public static boolean isLocalHost(String host) {
		final boolean debugFlag = log.isTraceEnabled();
		if (debugFlag) {
			log.trace("check isLocalHost for host <"+(host==null?"":host)+">");
		}

		// Empty and null hosts count as local, and so do the fixed loopback names, the host of the
		// configured location URL (compared without case) and the address cached at class load.
		// These cheap checks come first so that a DNS lookup is needed only for other names.
		if (host != null && host.length() != 0
				&& !host.equals("localhost")
				&& !host.equals(LOCALHOST_IP)
				&& !host.equalsIgnoreCase(Config.getLocationURL().getHostName())
				&& !host.equals(localHostAddress)) {

			try {
				final String lochost = InetAddress.getLocalHost().getHostName();
				if (lochost.equals(host)) {
					// same host name as my local host's name
					if (debugFlag) {
						log.debug("same hostname <"+lochost+">");
					}
					return true;
				}
			} catch (UnknownHostException ex) {
				// nope
			}

			try {
				// The host address can contain address of other local
				// interfaces beside of loopback interfaces/addresses.
				// But this must not to include address of the loopback interface/adress,
				// because if we ask for the host address of "localhost" it gives us:127.0.0.1
				// but this is not mean that the host's whit name "localhost" address is this value!
				final String laddr = InetAddress.getLocalHost().getHostAddress();
				if (laddr.equals(host)) {
					// same host address as my local host's address
					if (debugFlag) {
						log.trace("same address <"+laddr+">");
					}
					return true;
				}

				// As a last resort the given name is resolved, and the host is treated as local
				// when it resolves to the same address as the local host. A failed lookup means
				// the host is not local.
				final String taddr = InetAddress.getByName(host).getHostAddress();
				return laddr.equals(taddr);

			} catch (IOException ex) {
				if (debugFlag) {
					log.trace("IS NOT LOCALHOST");
				}
				return false;
			}
		} else {
			if (debugFlag) {
				log.trace("IS LOCALHOST");
			}
			return true;
		}
	}

	/**
	 * Returns true if the underlying OS runs on Win-platform.
	 */
	public static boolean isWinPlatform() {
		return File.separatorChar == '\\';
	}

	/**
	 * Tries to parse an integer from a string.
	 *
	 * @param v
	 * @return -1 if parsing wasn't success, otherwise the parsed value
	 */
	public static int parseInt(String v) {
		int i=-1;

		// The literal text "NULL" is treated like an empty string. A result of -1 cannot be told
		// apart from a parsed "-1".
		if (v == null || v.length()==0 || v.equals("NULL"))
			return i;

		i=NumberUtils.toInt(v,i);
		return i;
	}

	/**
	 * Create string builder for formatted strings.
	 */
	public static final StringBuilder formatIntegerNumber(int num){
		return formatIntegerNumber(num, 5);
	}
	
	/**
	 * Create string builder for formatted strings.
	 */
	public static final StringBuilder formatIntegerNumber(int num, int width){
		// The fifteen spaces in the builder supply the left padding. setLength cuts them down to
		// width minus the digit count, so widths above 15 plus the digit count are not padded
		// fully. For example, 42 with width 5 gives three spaces followed by "42". A number wider
		// than the width is returned unpadded.
		StringBuilder sb = new StringBuilder("               ");
		String iSt = Integer.toString(num);
		sb.setLength(Math.max(0, width - iSt.length()));
		sb.append(iSt);
		return sb;
	}
	
	/**
	 * Write an XML-Element to stream <p>
	 * The writer is closed afterwards.
	 * @param root
	 * @param writer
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
		  
			// The whole owner document is written, not just the given element.
			DOMSource source = new DOMSource(root.getOwnerDocument());
			StreamResult result = new StreamResult(writer);
		 
			transformer.transform(source, result);
		  
		} catch (TransformerException ex) {
			throw new RuntimeException(ex);
		} finally {
			// The writer is closed even when the transformation fails.
			IOUtils.closeQuietly(writer);
		}
	}

	/** Returns the only root element of a given xml file */
	public static Element getXmlRootElement(String filename)
		throws SAXException, IOException
	{
		return getXmlRootElement(new File(filename));
	}

	/** Returns the only root element of a given xml file */
	public static Element getXmlRootElement(File file)
		throws SAXException, IOException
	{		
		if(log.isDebugEnabled()){
			NumberFormat numberFormat = NumberFormat.getInstance();
			log.info("Processing xml-file "+file.getAbsolutePath()+" length: "+numberFormat.format(file.length()));
		}
		// The parser reads the raw bytes, so the encoding declared in the XML file is honoured.
		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		return parseXml(new InputSource(in), in).getDocumentElement();
	}

	/** Returns the only root element of a given xml stream */
	public static Element getXmlRootElement(Reader in) 
		throws SAXException, IOException
	{
		return parseXml(in).getDocumentElement();
	}
	
	/** Returns the parsed xml document */
	public static Document parseXml(Reader in) 
		throws SAXException, IOException
	{
		return parseXml(new InputSource(in), in);
	}

	private static Document parseXml(InputSource inputSource, Closeable in)
		throws SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The three features below stop the parser from fetching external entities and DTDs. A
		// parser that rejects one of these features still parses, but only a warning is logged.
		dbf.setValidating(false);
		// do not resolve external entities
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			log.warn("Cannot disable external entities", ex);
		}
		try {
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.parse(inputSource);
			return doc;
		} catch (SAXParseException ex) {
			log.fatal("parsing error at line: "+ex.getLineNumber(), ex);
			throw ex;
		} catch (ParserConfigurationException ex) {
			log.error("getXmlRootElement", ex);
			throw new SAXException(ex.getMessage());
		} finally {
			// The input is always closed, including when parsing fails.
			in.close();
		}
	}
	
	public static final String prettyPrinXML(Document xml) throws Exception {
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		ConfigUtils.setupXMLIndenting(tf);
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		Writer out = new StringWriter();
		tf.transform(new DOMSource(xml), new StreamResult(out));
		return out.toString();
	}	

	/**
	 * @return some vendor specific version string about the underlying JVM
	 */
	public static String getJavaVersion() {
		final StringBuilder javaVersion=new StringBuilder();
		final String[] propertyNames={
				"java.version",
				"java.vm.version"};
		for (String propertyName:propertyNames) {
			try {
				String info=StringUtils.trimToNull(System.getProperty(propertyName));
				if (info!=null) {
					if (javaVersion.length()!=0) {
						javaVersion.append(';');
					}
					javaVersion.append(info);
				}
			} catch (SecurityException ex) {
				//continue
			}
		}
		return javaVersion.toString();
	}

	/**
	 * @return some vendor specific information about the underlying JVM
         * separated by <code>;</code>
	 */
	public static String getJVMInfo() {

		String fullvers = ""; //Used Java version (produced with java -version)
		SecurityManager secman = System.getSecurityManager();

		if (secman != null) {
			// try to get real Java version
			try {
				// When a security manager is present and the full version is readable, it is
				// returned alone. Otherwise the other properties are appended one by one, each
				// skipped if access is denied.
				secman.checkPropertyAccess("java.fullversion");
				fullvers = System.getProperty("java.fullversion");
				return fullvers;
			} catch (java.lang.SecurityException e) {
				// continue because we do not have the right from the security manager
			}
			// try to get the Java vendor
			try {
				secman.checkPropertyAccess("java.vm.vendor");
				fullvers = System.getProperty("java.vm.vendor");
			} catch (java.lang.SecurityException e) {
				// continue
			}
			// try to get the (short) Java version
			try {
				final String version=getJavaVersion();
				if (version!=null)
					fullvers+=";"+version;
			} catch (java.lang.SecurityException e) {
				// continue
			}
			// try to get the VM name
			try {
				secman.checkPropertyAccess("java.vm.name");
				final String name=System.getProperty("java.vm.name");
				if (name != null)
					fullvers+=";"+name;
			} catch (java.lang.SecurityException e) {
				// continue
			}
			// try to get the compiler
			try {
				secman.checkPropertyAccess("java.vm.compiler");
				final String comp=System.getProperty("java.vm.compiler");
				if (comp !=null)
					fullvers+=";"+comp;
			} catch (java.lang.SecurityException e) {
				// continue       
			}
		} else {
			// no security manager
			fullvers = System.getProperty("java.fullversion");
			if (fullvers == null) {
				// construct the name manually
				final String vendor=System.getProperty("java.vm.vendor");
				final String version=getJavaVersion();
				final String name=System.getProperty("java.vm.name");
				final String compiler=System.getProperty("java.compiler");
				// When a property is missing here, the word "null" appears in the joined result,
				// apart from the compiler, which becomes empty.
				fullvers=vendor+";"+version+"; "+name+"; "+StringUtils.defaultString(compiler);
			}
		}
		return StringUtils.trim(fullvers);
	}

	/**
	 * Returns true if the given file can be executed. The method uses the
	 * {@link File#canExecute()} function via reflection. If the call fails
	 * - as a fallback solution - it returns whether the given path is a regular file.
	 *
	 * @see File#canExecute()
	 */
	public static boolean canExecute(File file) {
		try {
			// The method is looked up by reflection so that this still works where File has no
			// canExecute. Any failure falls back to whether the path is a regular file.
			final Method setExecutable=file.getClass().getMethod("canExecute");
			final Boolean canExecute=(Boolean)setExecutable.invoke(file);
			return (canExecute!=null && canExecute.booleanValue());
		} catch(Throwable ex) {
			return file.isFile();
		}
	}
	
	/**
	 * Reads the content of the file as a string using the application level
	 * configured encoding - in that case when the character encoding is not
	 * obvious or it is not able to detect or the same but the charset name is not known.
	 * In other cases eg. xml files or the content of it has charset property
	 * we can use other variant of this function. See the api doc of the function.
	 *
	 * @see #readFileToString(File, String)
	 */
	public static String readFileToString(File file) throws IOException {
		return FileUtils.readFileToString(file, Config.getCharaterEncoding());
	}

	/**
	 * @see #readFileToString
	 */
	public static String readFileToString(String filename, String encoding) throws IOException {
		return FileUtils.readFileToString(new File(filename), encoding);
	}

	/**
	 * @see #readFileToString
	 */
	public static String readFileToString(File file, String encoding) throws IOException {
		if (encoding ==null || encoding.length()==0) {
			encoding = Config.getCharaterEncoding();
		}
		return FileUtils.readFileToString(file, encoding);
	}

	/**
	 * @see #readFileToString
	 */
	public static String readFileToString(InputStream input, String encoding) throws IOException {
		if (encoding ==null || encoding.length()==0) {
			encoding = Config.getCharaterEncoding();
		}
		try {
			return IOUtils.toString(input, encoding);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Reads the content of the file as a byte array.
	 */
	public static byte[] readFileToByteArray(File file) throws IOException {
		final DataInputStream input= new DataInputStream(new FileInputStream(file));
		try {
			// The array is sized from the file length taken before reading. readFully throws if
			// the file turns out to be shorter.
			final byte fileData[] = new byte[(int)file.length()];
			input.readFully(fileData);
			return fileData;
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Writes content (String) to given file according to the application level
	 * configured encoding.
	 * <p>
	 * The content is what happen it by read back via the readFileToString(File) function.
	 *
	 */
	public static void writeStringToFile(File file, String string) throws IOException {
		FileUtils.writeStringToFile(file, string, Config.getCharaterEncoding());
	}

	/**
	 * Writes content (String) to stream according to the given byte encoding.
	 * <p>
	 * @param file
	 * @param string content
	 * @param encoding
	 */
	public static void writeStringToFile(File file, String string, String encoding) throws IOException {
		if (encoding ==null || encoding.length()==0) {
			encoding = Config.getCharaterEncoding();
		}
		FileUtils.writeStringToFile(file, string, encoding);
	}

	/**
	 * Copy characters from a reader to a writer.
	 * The reader is always closed, the writer only if <code>closeOut</code> is set.
	 *
	 * @param in
	 * @param out
	 * @param closeOut
	 * @see #copyStream(InputStream, OutputStream, boolean)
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

	/**
	 * Copy bytes from an <code>InputStream</code> to an <code>OutputStream</code>.
	 */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return Common.copyStream(in, out, true);
	}

	/**
	 * Copy bytes from an <code>InputStream</code> to an <code>OutputStream</code>.
	 * The output stream optionally can be kept open so the calling code can write
	 * something more on the stream later.
	 */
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
	 * Copy bytes from an <code>InputStream</code> to an <code>OutputStream</code>
	 * with a preset maximum length to be copied. The input stream will be closed
	 * in any case. The output stream will be left open!
	 *
	 * @return number of bytes copied
	 * @see #copyStream(InputStream, OutputStream, boolean)
	 */
	public static long copyStreamLimited(InputStream in, OutputStream out, long maxNumBytes) throws IOException {
		if (in==null) {
			log.warn("copyStreamLimited input-stream is null");
			return 0;
		}
		try {
			byte[] buf = new byte[COPY_STREAM_BUFFER_SIZE];
			long totalBytes = 0;
			int bytesRead = 0;
			// A limit of zero or less copies nothing, but the output is still flushed and the
			// input is still closed.
			while (totalBytes < maxNumBytes) {
				// Each read asks for no more than the remaining allowance, so the total never
				// exceeds maxNumBytes. For example, with a limit of 10000 the reads request 8192
				// bytes and then 1808 bytes.
				if ((bytesRead = in.read(buf, 0, (int)Math.min(maxNumBytes-totalBytes, buf.length))) != -1) {
					out.write(buf, 0, bytesRead);
					totalBytes += bytesRead;
				} else {
					break;
				}
			}
			out.flush();
			return totalBytes;
		} finally {
			// Only the input is closed. The output is flushed but left open for the caller.
			in.close();
		}
	}
	
	/**
	 * Copy contents from one file to another file.
	 *
	 * @param src
	 * @param dest
	 */
	public static void copyFile(File src, File dest) throws IOException {
		FileUtils.copyFile(src,dest);
	}

	/**
	 * Copy a file content to a writer in HTML format.
	 *
	 * @param src
	 * @param out
	 */
	public static void copyFileToHtml(File src, Writer out) throws IOException {
		final FileInputStream in = new FileInputStream(src);
		Common.copyStreamToHtml(in, out);
	}

	/**
	 * @see Common#copyStreamToHtml(Reader, Writer)
	 */
	protected static void copyStreamToHtml(InputStream in, Writer out) throws IOException {
		final InputStreamReader reader = new InputStreamReader(in, Config.getCharaterEncoding());
		copyStreamToHtml(reader, out);
	}

	/**
	 * Copy a content to a writer in HTML format, the source
	 * content will be escaped.
	 *
	 * @param input
	 * @param out
	 */
	public static void copyStreamToHtml(Reader input, Writer out) throws IOException {
		final StringWriter buf = new StringWriter();
		// The reader is closed after copying, but the output writer is left open.
		copyStreamReader(input, buf, false);
		out.write("<PRE CLASS=\"editor\">");
		StringEscapeUtils.escapeHtml(out, buf.toString());
		out.write("</PRE>\n");
	}
	
	public static File createTempDirectory(String prefix, String postfix) throws IOException {
		// A temp file is created to obtain a unique name, then replaced by a directory with that
		// name. The results of delete and mkdir are not checked.
		File tempDirectory = File.createTempFile(prefix, postfix);
		tempDirectory.delete();
		tempDirectory.mkdir();
		return tempDirectory;
	}
	
	/**
	 * Expand the content of an input-stream to a local directory using the proper
	 * and available extractor implementation. If it was a tar file it uses
	 * the Untar otherwise Expand.
	 *
	 * @param location
	 * @param stream
	 * @param encoding
	 * @param untar
	 * @throws IOException
	 */
	public static void expandStream(File location, InputStream stream, String encoding, boolean untar) throws IOException {
		// The temp file is deleted straight away only to reserve a name. Opening the output stream
		// recreates it, and the finally block removes it again after extraction.
		final File srcFile=File.createTempFile("cbunz", null);
		srcFile.delete();
		try {
			final FileOutputStream outStream=new FileOutputStream(srcFile);
			Common.copyStream(stream, outStream);
			final Expand extractor = untar ? new Untar() : new Expand();
			extractor.setSrc(srcFile);
			extractor.setDest(location);
			try {
				// Blank encodings fall back to the Cp858 code page. Extractors that reject the
				// setting keep their own default.
				extractor.setEncoding(StringUtils.defaultIfEmpty(StringUtils.trimToNull(encoding), "Cp858"));
			} catch (Exception ex) {
				// ignore
			}
			extractor.setProject(new Project());
			extractor.execute();
		} finally {
			srcFile.delete();
		}
	}
	
	public static <Output> Output expandStreamAndProcess(InputStream stream, String encoding, boolean untar, Function<File, Output> processExtracted) throws IOException {
		// The directory and everything in it is deleted after processing, so the function must not
		// return or keep references to the extracted files.
		File tempDirectory = createTempDirectory("cbun", null);
		Output result = null;

		try {
			expandStream(tempDirectory, stream, encoding, untar);
			result = processExtracted.apply(tempDirectory);
		} finally {
			FileUtils.deleteQuietly(tempDirectory);
		}
		
		return result;
	}
	
	/**
	 * Expand zip, tar or gzip file stream to a temporary directory and process its content.
	 * 
	 * @param servletContext
	 * @param originalFilename
	 * @param stream
	 * @param encoding
	 * @param processExtracted
	 * @throws IOException
	 */
	public static <Output> Output expandStreamAndProcess(ServletContext servletContext, String originalFilename, InputStream stream, String encoding, Function<File, Output> processExtracted) throws IOException {
		String fileName = originalFilename.toLowerCase();
		String mimeType = servletContext.getMimeType(fileName);
		
		// The gzip layer is removed based on the MIME type, while tar handling is chosen from the
		// lower-cased file name. For example, "a.tar.gz" is both gunzipped and untarred.
		if (StringUtils.contains(mimeType, "gzip")) {
			stream = new GZIPInputStream(stream);
		}
		
		// we can use real mime type instead of checking the file name
		boolean untar = StringUtils.contains(fileName, ".tar") || StringUtils.contains(fileName, ".tgz");

		Output result = expandStreamAndProcess(stream, encoding, untar, processExtracted);
		return result;
	}


	/**
	 * Removes a directory and all of its contents.
	 *
	 * @return success of this command
	 */
	public static boolean rmdir(File path) {
		return FileUtils.deleteQuietly(path);
	}

	/**
	 * Convert any object that is either a {@link Date} object or a date/timestamp {@link String} to {@link Date}
	 */
	public static Date convertToDate(Object obj) {

		if (obj == null) {
			return null;
		} else if (obj instanceof Date) {
			return (Date) obj;
		}

		String str = obj.toString();
		try {
			// The formats are tried from the most specific to the least specific. Parsing is
			// lenient and may ignore trailing text, so "2020-01-02 03:04:05" matches the first
			// format and "20200102" only the last. Text that matches none of them gives null.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
		} catch (ParseException xex) { // then try without delimiters
			try {
				return new SimpleDateFormat("yyyyMMddHHmmss").parse(str);
			} catch (ParseException pex) { // then date only
				try {
					return new SimpleDateFormat("yyyy-MM-dd").parse(str);
				} catch (ParseException dex) { // finally try without delimiters
					try {
						return new SimpleDateFormat("yyyyMMdd").parse(str);
					} catch (ParseException tex) {
						log.warn("Cannot parse <"+str+"> as timestamp");
						return null;
					}

				}

			}
		}
	}

	/**
	 * Execute the unix <code>chmod</code> <code>src</code> <code>perm</code>
	 * command on the given source file using Apache Ant's {@link Chmod} task if
	 * the underlying OS is not Windows platform.
	 */
	public static void chmod(File src, String perm) {
		chmod(src, perm, false);
	}

	/**
	 * Execute the unix <code>chmod</code> <code>src</code> <code>perm</code>
	 * command on the given source file using Apache Ant's {@link Chmod} task if
	 * the underlying OS is not Windows platform.
	 */
	public static void chmod(File src, String perm, boolean recursive) {
		perm=StringUtils.trimToNull(perm);
		// Nothing happens on Windows or when the permission string is blank.
		if (!isWinPlatform() && perm!=null) {
			if (log.isDebugEnabled())
				log.debug("chmod "+src.getAbsolutePath()+" perm: <"+perm+">");
			// Running the Ant task outside a build needs a project, a task name and an owning
			// target, so this subclass sets them up in its constructor.
			final class MyChmod extends Chmod {
				public MyChmod() {
					setProject(new Project());
					getProject().init();
					setTaskType("chmod");
					setTaskName("chmod");
					setOwningTarget(new Target());
				}
			}
			Chmod chmd=new MyChmod();
			chmd.setPerm(perm);
			if (recursive) {
				chmd.setDir(src);
				chmd.setIncludes("**");
			} else {
				chmd.setFile(src);
			}
			// With the type "both", files and directories are both changed when a directory is
			// walked recursively.
			ExecuteOn.FileDirBoth fileDirBoth=(ExecuteOn.FileDirBoth)EnumeratedAttribute.getInstance(ExecuteOn.FileDirBoth.class, "both");
			chmd.setType(fileDirBoth);
			chmd.execute();
		}
	}

	/**
	 * Ensure that the given path is executable for the owner of the path.
	 * This function is to avoid hard error about that some application dir didn't
	 * line in the package file the execute bit of the rights field.
	 *
	 * Warning: It does nothing if the underlying OS is win-platform!
	 */
	public static void chmodEnsureExecutable(File file) {
		if (file!=null && file.exists() && !isWinPlatform()) {
			// The reflective setExecutable call is tried until it fails once. After that the
			// static flag switches all later calls to the Ant chmod task. The call grants execute
			// permission to everyone, because ownerOnly is false.
			if (use16NativeSetExecutable) {
				try {
					final Class[] paramTypes={Boolean.TYPE,Boolean.TYPE};
					final Method setExecutable=file.getClass().getMethod("setExecutable",paramTypes);
					setExecutable.invoke(file, new Object[]{Boolean.TRUE, Boolean.FALSE});
				} catch(Exception ex) {
					// get back to the chmod method and never try this again
					use16NativeSetExecutable=false;
					log.warn(ex.toString(),ex);
				}
			}
			if (!use16NativeSetExecutable) {
				// This fallback grants read and execute to both user and group.
				Common.chmod(file, "ug+rx");
			}
		}
	}

	/**
	 * Optimize/correct the style of a file. The process is DANGEROUS and may
	 * damage the file content!
	 *
	 * It just simply call the Ant's {@link FixCRLF} task.
	 *
	 * @param file sourcePath
	 * @param encoding
	 * @param forceEolType for example <code>dos</code>, <code>mac</code>, <code>unix</code>
	 */
	public static void fixCRLF(File file, String encoding, String forceEolType) {
		final class MyFixCRLF extends FixCRLF {
			public MyFixCRLF() {
				setProject(new Project());
				getProject().init();
				setTaskType("fixcrlf");
				setTaskName("fixcrlf");
				setOwningTarget(new Target());
			}
		}
		final FixCRLF fixcrlf=new MyFixCRLF();
		fixcrlf.setFile(file);
		forceEolType=StringUtils.trimToNull(forceEolType);
		if (forceEolType!=null) {
			final FixCRLF.CrLf mycrlf=new FixCRLF.CrLf();
			mycrlf.setValue(forceEolType);
			fixcrlf.setEol(mycrlf);
		}
		fixcrlf.setEncoding(StringUtils.trimToNull(encoding));
		try {
			// Any failure, including errors, is logged and swallowed, so callers cannot tell
			// whether the file was changed.
			fixcrlf.execute();
		} catch(Throwable ex) {
			log.error(ex.toString(),ex);
		}
	}

	public static void fixCRLF(File file, String encoding) {
		fixCRLF(file, encoding, (String)null);
	}

	public static String fixLineEndings(String content, boolean fromDos) {
		if (content == null) {
			return null;
		}

		if (fromDos) {
			// From DOS, CRLF becomes LF and any stray CR is removed. Otherwise every CR is removed
			// first so that no CRLF is doubled, and then each LF becomes CRLF.
			content = content.replaceAll("\r\n", "\n").replaceAll("\r", "");
		} else {
			content = content.replaceAll("\r", "").replaceAll("\n", "\r\n");
		}
		return content;
	}

	public static void fixLineEndings(Reader reader, Writer writer, String newLine) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(reader);
		BufferedWriter bufferedWriter = new BufferedWriter(writer);

		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				bufferedWriter.write(line);
				// With a null separator, the platform line separator is used. A line separator is
				// also written after the last line, even if the input had none.
				if (newLine == null) {
					bufferedWriter.newLine();
				} else {
					bufferedWriter.write(newLine);
				}
			}
		} finally {
			// Both streams are closed, including the caller's reader and writer.
			bufferedWriter.close();
			bufferedReader.close();
		}
	}

	private final static Random random = new Random();

	private static Boolean classManipulated = null;

	/**
	 * Check the checksum of some application class, whether they are manipulated
	 * <p>
	 * <b>Warning:</b> This function must always stay thread safe!
	 */
	public static boolean isProxyTransaction() {
		// In development mode the check is skipped entirely and the cached flag is never set.
		if (Config.isDevelopmentMode()) {
			return false;
		}
		// The check runs at most once per cached result. The flag is set to TRUE before any work
		// is done, so a failure at any step, including an exception, leaves it reporting a
		// mismatch.
		if (classManipulated == null) {
			classManipulated = Boolean.TRUE;
			final List<File> codeFiles=new ArrayList<File>();
			try {
				codeFiles.add(getClassCodeAsFile(LicenseCodeImpl.class));
				codeFiles.add(getClassCodeAsFile(HardwareAddress.class));
				codeFiles.add(getClassCodeAsFile(Ellenorzo.class));
				codeFiles.add(getClassCodeAsFile(SecurityFilter.class));
				final StreamDigester checkSum=new StreamDigester();
				final InputStream stream=Common.class.getResourceAsStream("/com/oblavel/codebeamer/fs/c.MD5");
				if (stream!=null) {
					final String checksum = StringUtils.trimToNull(readFileToString(stream, null));
					final String[] checkSums = StringUtils.split(checksum);
					// The flag is cleared only when the checksum resource exists. If the resource
					// is absent, the result stays TRUE. Each computed checksum is compared by
					// position with the whitespace-separated list, so the resource must list them
					// in the same order as the classes added above.
					classManipulated=Boolean.FALSE;
					for (int i=0, len = codeFiles.size(); i<len; ++i) {
						final String ccs = checkSum.createCheckSum(codeFiles.get(i));
						if (!checkSums[i].equals(ccs)) {
							classManipulated=Boolean.TRUE;
							break;
						}
					}
				}
			} catch(Throwable ex) {
				classManipulated = Boolean.TRUE;
			} finally {
				// The temporary class files are deleted whether or not the comparison succeeded.
				for (File codeFile:codeFiles) {
					codeFile.delete();
				}
			}
			if (classManipulated) {
				log.info("Proxy transaction");
			}
		}
		// Once a mismatch has been recorded, only about one call in four answers true, because the
		// result also depends on a random number, so callers see the effect intermittently rather
		// than on every call.
		return classManipulated && random.nextInt() % 4 == 0;
	}

	/**
	 * Get the byte code of the given class.
	 * <p>
	 * <b>Warning:</b> Sub-types of the given class will be use the super
	 * class code and not their own!
	 */
	@SuppressWarnings("rawtypes")
	public static File getClassCodeAsFile(Class clazz) throws IOException {
		// The temp file is created only to reserve a unique name and is then deleted. Opening the
		// output stream recreates it, and copyStream closes both streams. The caller owns the
		// returned file and must delete it.
		final File codeFile=File.createTempFile("cbcdf",null);
		codeFile.delete();
		final String name=clazz.getName().replace('.','/');
		// The lookup uses the class's own name, so the bytes are read from this exact class file
		// on the classpath.
		final InputStream stream=clazz.getResourceAsStream('/'+name+".class");
		final FileOutputStream output=new FileOutputStream(codeFile);
		Common.copyStream(stream, output);
		return codeFile;
	}

	/**
	 * Get the canonical form of the given file path.
	 *
	 * This function return the canonical form of the file path. If the
	 * canonical path of the directory cannot be obtained the original path
	 * will be returned however this canonical path should in most cases be
	 * suitable as it is.
	 *
	 * @see File#getCanonicalFile()
	 */
	public static File getCanonicalFile(File file) throws IOException {
		if (file!=null) {
			final File canonicalFile=file.getCanonicalFile();
			if (canonicalFile!=null) {
				file=canonicalFile;
			}
		}
		return file;
	}

	/**
	 * Convert the bytes amount to a human readable format.
	 *
	 * @param size of bytes
	 * @param locale the locale for which to format the number
	 * 		if <code>null</code> then {@link Locale#US} is assumed
	 */
	public static String byteCountToDisplaySize(long size, Locale locale) {
		String displaySize;
		final NumberFormat fmt=NumberFormat.getInstance(locale==null ? Locale.US : locale);
		fmt.setMaximumFractionDigits(1);
		// Each unit is chosen by integer division, so a size counts only once it reaches a whole
		// unit. For example, 1536 bytes gives "1.5 KB" and 1023 gives "1023 B". Negative sizes
		// always end up in bytes.
		if (size / (1024L*1024L*1024L*1024L*1024L*1024L) > 0) {
			displaySize = fmt.format(size / (1024d*1024d*1024d*1024d*1024d*1024d)) + " EB";
		} else if (size / (1024L*1024L*1024L*1024L*1024L) > 0) {
			displaySize = fmt.format(size / (1024d*1024d*1024d*1024d*1024d)) + " PB";
		} else if (size / (1024L*1024L*1024L*1024L) > 0) {
			displaySize = fmt.format(size / (1024d*1024d*1024d*1024d)) + " TB";
		} else if (size / (1024L*1024L*1024L) > 0) {
			displaySize = fmt.format(size / (1024d*1024d*1024d)) + " GB";
		} else if (size / (1024L*1024L) > 0) {
			displaySize = fmt.format(size / (1024d*1024d)) + " MB";
		} else if (size / 1024L > 0) {
			displaySize = fmt.format(size / 1024d) + " KB";
		} else {
			displaySize = String.valueOf(size) + " B";
		}
		return displaySize;
	}

	/** Default connect/read timeout 3 sec */
	public static final int DEFAULT_URL_TIMEOUT=3000;

	/**
	 * Open a connection to the given URL location.
	 *
	 * @param url
	 * @return the URL connection. The actual connection is not established and is not communicated with
	 * @throws IOException if something important failed
	 */
	public static URLConnection openURLConnection(String url) throws IOException {
		URL urlobj = new URL(url);
		URLConnection conn = urlobj.openConnection();
		// The same 3 second limit applies to both connecting and reading.
		conn.setConnectTimeout(DEFAULT_URL_TIMEOUT);
		conn.setReadTimeout(DEFAULT_URL_TIMEOUT);
		return conn;
	}
	
	/**
	 * Converts a Windows path to Cygwin format: no backslash and the drive
	 * prefixed with the configured Cygwin drive mount point.
	 * @param scriptPath in this format: D:\Program Files\SCM\Mercurial\1-0.5\hg.exe
	 * @return the new path in this format: /cygdrive/D/Program Files/SCM/Mercurial/1-0.5/hg.exe
	 */
	public static String convertToCygwinPath(String scriptPath) {
		// D
		String drive = StringUtils.substringBefore(scriptPath, ":");
		// /Program Files/TortoiseHg/hg.exe 
		String absolutePath = StringUtils.replace(StringUtils.substringAfter(scriptPath, ":"), "\\", "/");
		// For example, "D:\dir\a.exe" becomes the mount point followed by "/D/dir/a.exe". A path
		// without a colon ends up with the whole path as the drive part and nothing after it.
		return Config.getCygwinDriveMountPoint() + "/" + drive + absolutePath;
	}
}
