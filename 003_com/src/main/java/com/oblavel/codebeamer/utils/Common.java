/*
 * Static helpers shared across the application: host-name resolution and local-host checks backed
 * by a bounded cache, string splitting and number padding, XML reading and writing with external
 * entity and DTD loading switched off, and JVM version reporting. It also covers file and stream
 * copying that closes its inputs, HTML escaping of text, flexible date parsing, and a checksum
 * comparison of three classes against a bundled list. Archive expansion, chmod and line-ending
 * fixes run as Ant tasks outside any build. Most helpers are independent. Host lookups share the
 * knownHosts cache, and the file helpers fall back to Config's character encoding when none is
 * given.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.security.acl.Ellenorzo;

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
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Common utilities
 *
 */
public class Common {

	private static final Logger log = Logger.getLogger(Common.class);

	/**
	 * Chunk size for copyStreamLimited; each read asks for at most this many bytes or the bytes
	 * still allowed, whichever is smaller.
	 */
	private static final int COPY_STREAM_BUFFER_SIZE = 8192;
	
	/**
	 * Maps trimmed host names to canonical names for getCanonicalHostName(String); the LRU map
	 * keeps at most 1000 entries and the synchronized wrapper lets concurrent callers share it.
	 */
	private static final Map knownHosts = Collections.synchronizedMap(new LRUMap(1000));
	
	private static final String LOCALHOST_IP = "127.0.0.1";
	
	/**
	 * Set once by the static initializer; stays null if the local host cannot be resolved, and
	 * then never matches in isLocalHost.
	 */
	private static String localHostAddress = null;
	
	/**
	 * Filled lazily by getLocalHostName; remains null after a failed lookup, so the next call
	 * tries again.
	 */
	private static String localHostName = null;
	
	/**
	 * Cached outcome of the checksum test in isProxyTransaction: null until the first check, then
	 * TRUE or FALSE for the rest of the JVM's life.
	 */
	private static Boolean classManipulated = null;

	private static final Random random;

    static { // static initializer
		try {
			// Resolved once at class load; a failure is only logged, so class loading still
			// succeeds.
			localHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch(UnknownHostException e) {
			log.fatal("UnknownHostException: " + e.toString());
		}
		random = new Random();
	}

    public static String getLocalHostName() {
		// Lazy lookup; the canonical-name overload for InetAddress swaps a 'localhost' answer for
		// the plain host name.
		if (localHostName == null) {
			try {
				localHostName = getCanonicalHostName(InetAddress.getLocalHost());
			} catch (UnknownHostException ex) {
				log.fatal("getLocalHostName: " + ex.getMessage());
			}
		}
		return localHostName;
	}

    public static final String getCanonicalHostName(String hostname) {
    	// Blank or whitespace-only input becomes null before the cache lookup, and
    	// InetAddress.getByName(null) then resolves to the loopback address.
    	hostname = StringUtils.trimToNull(hostname);
    	String canonicalHostName = (String) knownHosts.get(hostname);
		if (canonicalHostName == null) {
			try {
	    		// On a cache miss the name is resolved; if resolution fails, the input itself
	    		// becomes the result and is cached too, so an unknown host is not looked up again
	    		// until it is evicted.
	    		canonicalHostName = getCanonicalHostName(InetAddress.getByName(hostname));
			} catch (UnknownHostException ex) {
				log.warn("getCanonicalHostName: " + ex.getMessage());
				canonicalHostName = hostname;
			}
            if (canonicalHostName != null) {
            	knownHosts.put(hostname, canonicalHostName);
            }
		}
		return canonicalHostName == null ? hostname : canonicalHostName;
	}

    /**
     * Returns the fully qualified name of addrs, but when that is 'localhost' or starts with
     * 'localhost.', uses getHostName instead so the machine is reported by its own name. If the
     * lookup throws, getHostName is used. A null name falls back to the textual IP, and any other
     * result is trimmed and logged at info level.
     */
    public static final String getCanonicalHostName(InetAddress addrs) {
        String hostname = null;
        try {
        	hostname = addrs.getCanonicalHostName();
        	if (hostname != null && (hostname.equals("localhost") || hostname.startsWith("localhost."))) {
        		hostname = addrs.getHostName();
        	}
        } catch(Exception ex) {
        	log.error("CanonicalHostNameException: " + ex);
        	hostname = addrs.getHostName();
        }
        if (hostname == null) {
			hostname = addrs.getHostAddress();
        } else {
        	hostname = hostname.trim();
        }
        log.info("Hostname: <" + hostname + ">");
        return hostname;
     }

	/**
	 * Checks whether host name is local host. 'localhost', '127.0.0.1', the
	 * installation host or the local host name is resolved is means local host.
	 * 
	 * @param host
	 *            host name to check
	 * @return is the specified host is the local host
	 */
    public static boolean isLocalHost(String host) {
		// Read once so each trace call below is skipped cheaply when tracing is off.
		boolean debugFlag = log.isTraceEnabled();
		if (debugFlag) {
			log.trace("check isLocalHost for host <" + (host == null ? "" : host) + ">");
		}
		// Cheap string checks come first: null or empty host, the literal loopback name or
		// address, the host name of Config's location URL (ignoring case), or the address resolved
		// at startup. No DNS lookup happens on this path.
		if (host == null || host.length() == 0 || host.equals("localhost")
				|| host.equals(LOCALHOST_IP)
				|| host.equalsIgnoreCase(Config.getLocationURL().getHostName())
				|| host.equals(localHostAddress)) {
			if (debugFlag) {
				log.trace("IS LOCALHOST");
			}
			return true;
		} else {
			// try if the local host has the same host name of the host argument
			try {
				// Compares against the machine's own name, case-sensitively; a lookup failure here
				// is ignored and the address checks below still run.
				String lochost = InetAddress.getLocalHost().getHostName();
				if (lochost.equals(host)) {
					if (debugFlag) {
						log.debug("same hostname <" + lochost + ">");
					}
					return true;
				}
			} catch (UnknownHostException ex) {
				// silently ignore
			}
			// try if the local host has the same host IP of the host argument
			try {
				String laddr = InetAddress.getLocalHost().getHostAddress();
				if (laddr.equals(host)) {
					if (debugFlag) {
						log.trace("same address <" + laddr + ">");
					}
					return true;
				}
				// Last resort: resolve the argument and compare addresses, so an alias resolving
				// to the local address counts as local. An unresolvable name throws
				// UnknownHostException, an IOException, and yields false.
				String taddr = InetAddress.getByName(host).getHostAddress();
				return laddr.equals(taddr);
			} catch (IOException ex) {
				if (debugFlag) {
					log.trace("IS NOT LOCALHOST");
				}
				return false;
			}
		}
	}

    /**
     * The path separator serves as the platform test: a backslash means Windows.
     */
    public static boolean isWinPlatform() {
		return (File.separatorChar == '\\');
	}

    /**
     * Returns -1 for null, empty, the literal 'NULL' or any text NumberUtils cannot parse, such as
     * 'abc' or ' 7' (no trimming), so a caller cannot tell a parsed -1 from a failure.
     */
    public static int parseInt(String v) {
        int i = -1;
        if (v != null) {
            if (v.length() == 0 ||  v.equals("NULL")) {
                return i;
            }
            i = NumberUtils.toInt(v, i);
        }
        return i;
    }

    /**
     * Splits text into records, then each record into fields, using splitString. The two-character
     * escapes backslash-t, backslash-r and backslash-n are first turned into the real control
     * character; other separators are used literally. Records yielding no fields are dropped: with
     * ',' and a newline, 'a,b' newline 'c' gives [[a, b]] because 'c' has no comma.
     */
    public static final List<List<String>> splitStringToDoubleList(String str, String fieldSeparator, String recordSeparator) {
        if (fieldSeparator.equals("\\t")) {
            fieldSeparator = "\t";
        } else if (fieldSeparator.equals("\\r")) {
            fieldSeparator = "\r";
        } else if (fieldSeparator.equals("\\n")) {
            fieldSeparator = "\n";
        }
        if (recordSeparator.equals("\\t")) {
            recordSeparator = "\t";
        } else if (recordSeparator.equals("\\r")) {
            recordSeparator = "\r";
        } else if (recordSeparator.equals("\\n")) {
            recordSeparator = "\n";
        }
        List<List<String>> matrix = new ArrayList<List<String>>(200);
        for (String record : splitString(str, recordSeparator)) {
            List<String> r = splitString(record, fieldSeparator);
            if (!r.isEmpty()) {
                matrix.add(r);
            }
        }
        return matrix;
    }

    /**
     * Splits on each occurrence of the literal separator and trims each piece. Text without the
     * separator yields an empty list, not a one-element list: 'a' split on ',' gives [], 'a,'
     * gives [a, ''] and ',a' gives ['', a].
     */
    public static final List<String> splitString(String str, String separator) {
        List<String> values = new ArrayList<String>(20);
        int begoff = 0;
        int off = 0;
        int sepLen = separator.length();
        while(off != -1) {
            off = str.indexOf(separator, begoff);
            if (off != -1) {
                values.add(str.substring(begoff, off).trim());
            } else if (values.size() != 0) {
                values.add(str.substring(begoff).trim());
            }
            begoff = off + sepLen;
        }
        return values;
    }


    /**
     * Default width of 5 characters.
     */
    public static final StringBuilder formatIntegerNumber(int num) {
        return formatIntegerNumber(num, 5);
    }
    /**
     * Right-aligns num by cutting a 15-space buffer to width minus the digit count and appending
     * the digits, e.g. 42 at width 5 gives three spaces then '42'. Width must be at least the
     * digit count, otherwise setLength throws; widths up to 15 pad with spaces.
     */
    public static final StringBuilder formatIntegerNumber(int num, int width) {
	    StringBuilder sb = new StringBuilder("               ");
	    String iSt = Integer.toString(num);
	    sb.setLength(width - iSt.length());
	    sb.append(iSt);
	    return sb;
	}

    public static void writeElementToXmlFile(Element root, String file) {
        writeElementToXmlFile(root, new File(file));
    }

    /**
     * Serializes the whole owner document of root, not only root, as indented UTF-8 with no line
     * wrapping, overwriting outputfile. IOExceptions are logged and swallowed, so callers get no
     * failure signal.
     */
    public static void writeElementToXmlFile(Element root, File outputfile) {
        try {
            Document doc = root.getOwnerDocument();
            OutputFormat format = new OutputFormat();
            format.setLineWidth(0);
            format.setIndenting(true);
            format.setIndent(4);
			BufferedWriter writer =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputfile), "UTF-8"));
			try{
				XMLSerializer serializer = new XMLSerializer(writer, format);
				serializer.serialize(doc);
			} finally{
				// Closing in finally releases the file even when serialization throws.
				writer.close();
			}
            log.info("Saved sucessfuly: " + outputfile);
        } catch(IOException ex) {
            log.error(ex.toString(), ex);
        }
    }

    public static Element getXmlRootElement(String filename) throws SAXException, IOException {
        return getXmlRootElement(new File(filename));
    }

    /**
     * Parses without validation and with external general and parameter entities and external DTD
     * loading disabled, then returns the document root. Parse errors are logged with their line
     * number and rethrown. A configuration failure, such as a parser rejecting one of these
     * features, is rethrown as a SAXException carrying only the message.
     */
    public static Element getXmlRootElement(File file) throws SAXException, IOException {
        // The size message is written at info level but only when debug is enabled.
        if(log.isDebugEnabled()) {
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
            Document doc  = docBuilder.parse(file);
            return doc.getDocumentElement();
        } catch (SAXParseException ex) {
            log.fatal("parsing error at line: " + ex.getLineNumber(), ex);
            throw ex;
        } catch (ParserConfigurationException ex) {
            log.error("getXmlRootElement", ex);
            throw new SAXException(ex.getMessage());
        }
    }
    
    /**
     * Same parsing as the File overload, but from a Reader that is always closed, even on failure,
     * so the caller gives up ownership of in.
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
            Document doc  = docBuilder.parse(inputSource);
            return doc.getDocumentElement();
        } catch (SAXParseException ex) {
            log.fatal("parsing error at line: " + ex.getLineNumber(), ex);
            throw ex;
        } catch (ParserConfigurationException ex) {
            log.error("getXmlRootElement", ex);
            throw new SAXException(ex.getMessage());
        } finally {
        	in.close();
        }
    }

	/**
	 * Reads java.vm.version, asking an installed SecurityManager first; a denied read yields null
	 * instead of an exception. The value is trimmed.
	 */
	public static String getJavaVersion() {
		String propertyName = "java.vm.version";
		String javaVersion = null;
		SecurityManager secman = System.getSecurityManager();
		if (secman != null ) {
			try {
				secman.checkPropertyAccess(propertyName);
				javaVersion = System.getProperty(propertyName);
			} catch(SecurityException ex) { // silently ignore
			}
		} else { // secman is off
			javaVersion = System.getProperty(propertyName);
		}
		return StringUtils.trim(javaVersion);
	}
	
	/**
	 * Prefers java.fullversion; if it is readable it is returned as is, even when null. Under a
	 * SecurityManager that denies it, 'vendor; version; name; compiler' is built from whichever
	 * parts are readable and non-null. Without a SecurityManager, a missing java.fullversion
	 * becomes the same four parts: nulls print as 'null', except the compiler, which becomes
	 * empty.
	 */
	public static String getJVMInfo() {
		String fullvers = "";
		SecurityManager secman = System.getSecurityManager();
		if (secman != null ) {
			try {
				secman.checkPropertyAccess("java.fullversion");
				fullvers = System.getProperty("java.fullversion");
				return fullvers;
			} catch(SecurityException ex) { // secman is on
				try {
					secman.checkPropertyAccess("java.vm.vendor");
					fullvers = System.getProperty("java.vm.vendor");
				} catch(SecurityException ex1) { // silently ignore
				}
				try {
					String version = getJavaVersion();	
					if (version != null) {
						fullvers += "; " + version;
					}
				} catch(SecurityException ex1) { // silently ignore
				}
				try {
					secman.checkPropertyAccess("java.vm.name");
					String name = System.getProperty("java.vm.name");
					if (name != null) {
						fullvers += "; " + name;
					}
				} catch(SecurityException ex1) { // silently ignore
				}
				try {
					secman.checkPropertyAccess("java.vm.compiler");
					String comp = System.getProperty("java.vm.compiler");
					if (comp != null) {
						fullvers += "; " + comp;
					}
				} catch(SecurityException ex1) { // silently ignore
				}
			}
		} else { // secman is off
			fullvers = System.getProperty("java.fullversion");
			if (fullvers == null) {
				String vendor = System.getProperty("java.vm.vendor");	
				String version = getJavaVersion();	
				String name = System.getProperty("java.vm.name");	
				String compiler = System.getProperty("java.compiler");
				fullvers = vendor + "; " + version + "; " + name + "; " + StringUtils.defaultString(compiler);
			}
		}
		return StringUtils.trim(fullvers);
	}

	/**
	 * Uses Config's character encoding.
	 */
	public static String readFileToString(File file) throws IOException {
		return FileUtils.readFileToString(file, Config.getCharaterEncoding());
	}

	public static String readFileToString(String filename, String encoding) throws IOException {
		return FileUtils.readFileToString(new File(filename),  encoding);
	}

	/**
	 * A null or empty encoding falls back to Config's encoding; the String-filename overload above
	 * passes its encoding on unchanged.
	 */
	public static String readFileToString(File file, String encoding) throws IOException {
		if (encoding == null || encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		return FileUtils.readFileToString(file,  encoding);
	}

	/**
	 * Reads the whole stream in the given or Config's encoding and always closes input, also on
	 * failure.
	 */
	public static String readFileToString(InputStream input, String encoding) throws IOException {
		if (encoding == null || encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		try {
			return IOUtils.toString(input, encoding);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Allocates one array of the file's length at this moment and fills it exactly. If the file
	 * shrinks meanwhile readFully throws EOFException, and if it grows only the first length bytes
	 * are read.
	 */
	public static byte[] readFileToByteArray(File file) throws IOException {
		DataInputStream input = new DataInputStream(new FileInputStream(file));
		try {
			byte[] result = new byte[(int) file.length()];
			input.readFully(result);
			return result;
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	public static void writeStringToFile(File file, String string) throws IOException {
		FileUtils.writeStringToFile(file, string, Config.getCharaterEncoding());
	}

	/**
	 * A null or empty encoding falls back to Config's encoding.
	 */
	public static void writeStringToFile(File file, String string, String encoding) throws IOException {
		if (encoding == null || encoding.length() == 0) {
			encoding = Config.getCharaterEncoding();
		}
		FileUtils.writeStringToFile(file, string, encoding);
	}

	/**
	 * Copies all characters and always closes in; out is closed only when closeOut is true,
	 * otherwise it is left open for the caller.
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
	 * Closes both streams.
	 */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStream(in, out, true);
	}

	/**
	 * Always closes in; out is closed only when closeOut is true.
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
	 * Copies at most maxNumBytes without reading past the limit: each read requests min(remaining,
	 * 8192), so a limit of 10000 reads 8192 and then at most 1808. Flushes out but leaves it open,
	 * closes in and returns the count copied. A null input returns 0 without touching out; a limit
	 * of zero or less copies nothing.
	 */
	public static long copyStreamLimited(InputStream in, OutputStream out, long maxNumBytes) throws IOException {
		if (in == null) {
			log.warn("copyStreamLimited input-stream is null");
			return 0L;
		}
		try {
		    byte[] buf = new byte[COPY_STREAM_BUFFER_SIZE];
		    long totalBytes = 0;
		    int bytesRead = 0;
		    while (totalBytes < maxNumBytes && (bytesRead = in.read(buf, 0, (int) Math.min(maxNumBytes - totalBytes, buf.length))) != -1) {
		        out.write(buf, 0, bytesRead);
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

	/**
	 * Reads src in the platform default charset; the stream is closed through the reader in
	 * copyStreamToHtml.
	 */
	public static void copyFileToHtml(File src, Writer out) throws IOException {
		FileInputStream in = new FileInputStream(src);
		copyStreamToHtml(in, out);
	}

	protected static void copyStreamToHtml(InputStream in, Writer out) throws IOException {
		InputStreamReader reader = new InputStreamReader(in);
		copyStreamToHtml(reader, out);
	}

	/**
	 * Wraps the text in a PRE element of class 'editor'. It escapes &, <, >, double and single
	 * quotes as entities and drops carriage returns, NUL and code points 0xFE and 0xFF, so 'a<b'
	 * CR LF becomes 'a&lt;b' LF. The reader is closed afterwards, the writer is not, and the
	 * closing tag is written only if copying succeeds.
	 */
	public static void copyStreamToHtml(Reader input, Writer out) throws IOException {
		out.write("<PRE CLASS=\"editor\">");
		final String amp = "&amp;";
		final String lt = "&lt;";
		final String gt = "&gt;";
		final String dquot = "&quot;";
		final String quot = "&#39;";
		BufferedReader in = new BufferedReader(input);
		try {
			int ch = 0;
			while ((ch = in.read()) != -1) {
				switch ((char) ch) {
				case '\r':
				case (char) 0x0:
				case (char) 0xfe:
				case (char) 0xff:
					break;
				case '&':
					out.write(amp);
					break;
				case '<':
					out.write(lt);
					break;
				case '>':
					out.write(gt);
					break;
				case '"':
					out.write(dquot);
					break;
				case '\'':
					out.write(quot);
					break;
				default:
					out.write(ch);
					break;
				}
			}
		} finally {
			in.close();
		}
		out.write("</PRE>\n");
	}

    /**
     * Spools the stream to a temporary file, then expands it into location with Ant's Expand task,
     * or Untar when untar is true, under a fresh Project. A blank encoding defaults to Cp858, and
     * a failure to set the encoding is ignored. The temporary file is deleted even if expansion
     * fails.
     */
    public static void expandStream(File location, InputStream stream, String encoding, boolean untar) throws IOException {
		File srcFile = File.createTempFile("cbunz", null);
		// Only the unique name is used; the empty file is removed so FileOutputStream creates it
		// afresh.
		srcFile.delete();
		try {
			FileOutputStream outStream = new FileOutputStream(srcFile);
			// copyStream closes both the source stream and the spool file before expansion reads
			// it.
			copyStream(stream, outStream);
			Expand o = (untar) ? (Expand) new Untar() : (Expand) new Expand();
			o.setSrc(srcFile);
			o.setDest(location);
			try{
				o.setEncoding(StringUtils.defaultIfEmpty(StringUtils.trimToNull(encoding), "Cp858"));
			}catch (Exception ex){
				// silently ignore
			}
			o.setProject(new Project());
			o.execute();
		} finally {
			srcFile.delete();
		}
	}

	/**
	 * Deletes a file or a whole directory tree, returning false instead of throwing on failure.
	 */
	public static boolean rmdir(File path) {
		return FileUtils.deleteQuietly(path);
	}
    
    /**
     * Returns a Date unchanged and null for null; otherwise the object's text is tried against
     * four patterns in order: dashed with time, compact with time, dashed date, compact date.
     * Parsing uses the default time zone and ignores trailing text after a match. Returns null,
     * with a warning, when no pattern matches.
     */
    public static Date convertToDate(Object obj) {
		if (obj == null) {
			return null;
        } else if (obj instanceof Date) {
			return (Date) obj;
        }
		String str = obj.toString();
        try {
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
        				log.warn("Cannot parse <" + str + "> as timestamp");
        				return null;
        			}
        		}
			}
		}
	}

	/**
	 * Runs Ant's chmod task on src through a subclass that wires a fresh Project and Target so the
	 * task can run outside a build. Nothing happens on Windows or when perm is blank. Task
	 * failures propagate as runtime exceptions, unlike in fixCRLF.
	 */
	public static void chmod(File src, String perm) {
		perm = StringUtils.trimToNull(perm);
		if (isWinPlatform() || perm == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("chmod " + src.getAbsolutePath() + " perm: <" + perm + ">");
		}
		final class MyChmod extends Chmod {
			public MyChmod() {
				setProject(new Project());
				getProject().init();
				setTaskType("chmod");
				setTaskName("chmod");
				setOwningTarget(new Target());
			}
		};
		Chmod chmd = new MyChmod();
		chmd.setFile(src);
		chmd.setPerm(perm);
		// The 'both' mode applies the permission whether src is a file or a directory.
		ExecuteOn.FileDirBoth fileDirBoth = (ExecuteOn.FileDirBoth)EnumeratedAttribute.getInstance(ExecuteOn.FileDirBoth.class, "both");
		chmd.setType(fileDirBoth);
		chmd.execute();
	}

	public static void chmodEnsureExecutable(File file) {
		// Grants read and execute to owner and group.
		chmod(file, "ug+rx");
	}

	/**
	 * Runs Ant's fixcrlf task on one file in the given encoding, forcing line endings to
	 * forceEolType when that is non-blank; otherwise the task's own default applies. Any failure,
	 * errors included, is logged and swallowed.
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
		FixCRLF fixcrlf = new MyFixCRLF();
		fixcrlf.setFile(file);
		forceEolType = StringUtils.trimToNull(forceEolType);
		if (forceEolType != null) {
			FixCRLF.CrLf mycrlf = new FixCRLF.CrLf();
			mycrlf.setValue(forceEolType);
			fixcrlf.setEol(mycrlf);
		}
		fixcrlf.setEncoding(StringUtils.trimToNull(encoding));
		try {
			fixcrlf.execute();
		} catch(Throwable ex) {
			log.error(ex.toString(), ex);
		}
	}

	public static void fixCRLF(File file, String encoding) {
		 fixCRLF(file, encoding, null);
	}

	/**
	 * Once per JVM, checksums of the compiled bytes of three classes, computed by StreamDigester,
	 * are compared in order against whitespace-separated values in a bundled resource, and the
	 * outcome is cached. The flag starts TRUE and is cleared only when the resource exists and
	 * every checksum matches; a missing resource, any exception or a mismatch leaves it TRUE.
	 * While it is TRUE, calls return true about one time in four; development mode always returns
	 * false.
	 */
	public static boolean isProxyTransaction() {
		if (Config.isDevelopmentMode()) {
			return false;
		}
		if (classManipulated == null) {
			classManipulated = Boolean.TRUE;
			List<File> codeFiles = new ArrayList<File>();
			try {
				codeFiles.add(getClassCodeAsFile(LicenseCodeImpl.class));
				codeFiles.add(getClassCodeAsFile(Ellenorzo.class));
				codeFiles.add(getClassCodeAsFile(SecurityFilter.class));
				StreamDigester checkSum = new StreamDigester();
				InputStream stream = Common.class.getResourceAsStream("/com/oblavel/codebeamer/fs/c.MD5");
				if (stream != null) {
					String checksum = StringUtils.trimToNull(readFileToString(stream, null));
					String[] checkSums = StringUtils.split(checksum);
					classManipulated = Boolean.FALSE;
					for (int i = 0, len = codeFiles.size(); i < len; i++) {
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
				// The class bytes were copied to temporary files only for checksumming, so they
				// are removed whatever the outcome.
				for (File codeFile : codeFiles) {
					codeFile.delete();
				}
			}
			if (classManipulated) {
				log.info("Proxy transaction");
			}
		}

		// nextInt may be negative, but the remainder is 0 exactly for multiples of 4 either way,
		// so about a quarter of calls qualify.
		return classManipulated.booleanValue() && ((random.nextInt() % 4) == 0);
	}

	/**
	 * Copies the .class resource of clazz, located by its name with dots turned into slashes, e.g.
	 * a.b.C becomes /a/b/C.class, into a new temporary file. The file is returned, and the caller
	 * must delete it. copyStream closes both streams.
	 */
	public static File getClassCodeAsFile(Class clazz) throws IOException {
		File codeFile = File.createTempFile("cbcdf", null);
		codeFile.delete();

		final String name = clazz.getName().replace('.', '/');
		InputStream stream = clazz.getResourceAsStream('/' + name + ".class");
		FileOutputStream output = new FileOutputStream(codeFile);
		Common.copyStream(stream, output);
		return codeFile;
	}

	/**
	 * Get (resolve the symbolic link) and return the canonical file.
	 * @param file the symbolic file
	 * @return the canonical file, if <code>file</code> is <code>null</code>
	 * then return <code>null</code> too.
	 */
	public static File getCanonicalFile(File file) throws IOException {
		if (file != null) {
			File canonicalFile = file.getCanonicalFile();
			if (canonicalFile != null) {
				file = canonicalFile;
			}
		}
		return file;
	}

}
