/*
 * Static helpers shared across the application: redirecting the standard streams into a logger,
 * tracked temporary files, case-insensitive string comparison, glob-to-regexp conversion, string
 * splitting, opening a browser and launching external processes. Temporary files made through
 * createTempFile are recorded in one static list guarded by the Utils class monitor.
 * removeTempFiles deletes and forgets every recorded path, so callers create files first and clear
 * them later in one batch. The exec methods expand the %d% marker through replaceInstallDir before
 * starting a process, and that method reads the install directory from CBPaths.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.servlet.CBPaths;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Utils {
	private static final Logger log = Logger.getLogger(Utils.class);
	
	/**
	 * Fallback name prefix, used when the caller's prefix is null or shorter than three
	 * characters, the minimum that File.createTempFile accepts.
	 */
	protected static final String defaultTempPrefix = "cbx";

	/**
	 * Sets System.err and System.out to PrintStreams which redirect its data to the
	 * provided category. Data written to System.out is redirected as INFO level messages,
	 * data written to System.err as ERROR level messages.
	 */
	public static void setErrOut(Logger cat) {
		// Both streams autoflush on println. Standard output maps to INFO and standard error to
		// ERROR, both through the same logger.
		PrintStream prtout = new PrintStream(new LoggingOutputStream(cat,null,Level.INFO),true);
		PrintStream prterr = new PrintStream(new LoggingOutputStream(cat,null,Level.ERROR),true);
		System.setErr(prterr);
		System.setOut(prtout);
	}
	
	/** 
	 * Creates a temporary file with specified name prefix and name suffix.
	 * 
	 * NOTE: When using this method, do not forget to delete the temporary file!
	 * 
	 * @param fileprefix	The prefix to use for the file name. Minimum three charachers.
	 * @param filesuffix	The suffix to use for the file name.
	 * @return	The absolute path for the creates file.
	 */

	public static String createTempFile (String fileprefix,String filesuffix) {
		try {
			// File.createTempFile throws IllegalArgumentException for prefixes under three
			// characters, so short or null prefixes are replaced. A null suffix makes the JDK use
			// ".tmp".
			if (fileprefix == null || fileprefix.length() < 3) {
				fileprefix = defaultTempPrefix;
			}
			File tmp = File.createTempFile(fileprefix,filesuffix);
			String path = tmp.getAbsolutePath();
			synchronized (Utils.class) {
				// The path is recorded in the shared list under the Utils class lock, the same
				// monitor that removeTempFiles holds as a static synchronized method.
				AllTmpFiles.add(path);
			}
			return path;
		} catch (IOException ex) {
			log.fatal("Couldn't create temp file",ex);
			// An I/O failure is logged and rethrown unchecked, so callers never receive null.
			throw new RuntimeException(ex);
		}
	}
	
	/** 
	 * Creates a temporary file with default name prefix and name suffix.
	 * See createTempFile(String,String);
	 * NOTE: When using this method, do not forget to delete the temporary file!
	 * 
	 * @return	The absolute path for the creates file.
	 */
	private static ArrayList AllTmpFiles = new ArrayList(20); 
	public static String createTempFile() {
		return createTempFile(null,null);
	}

	/**
	 * Deletes the temporary files from the file system.
	 */
	public static synchronized void removeTempFiles() {
		// The list is copied and cleared before any deletion, so every path is forgotten even when
		// its delete fails. The delete result and any exception are ignored.
		String[] files=new String[AllTmpFiles.size()];
		AllTmpFiles.toArray(files);
		AllTmpFiles.clear();
		int len=files.length;
		for (int i=0;i<len;i++) {
			try {
				File f = new File(files[i]);
				f.delete();
			} catch (Exception ex) {
			}
		}
	}
		
	/** 
	 * Helper method to compare Strings intensively optimized for performance.
	 *
	 * @param str1	The String to compare
	 * @param str2	The String to be compares with str1
	 * @return		0 if these String objects represent identical character sequences (ignoring case); a negative integer 
	 * 				if this String object compares less than the argument of the String; 
	 * 				and a positive integer 
	 * 				if this String object compares greater than the argument of the String;
	 */
	public final static int compareToIgnoreCase (String str1,String str2) {
		// A single leading '~' on either string is skipped before comparing, yet the final
		// tie-break uses the full lengths. So "~abc" against "abc" returns 1 although all compared
		// characters match. Null arguments throw NullPointerException.
		final int len1 = str1.length();
		final int len2 = str2.length();
		int idx1 = 0;
		int idx2 = 0;
		if (len1 > 0 && str1.charAt(0) == '~') {
			idx1++;
		}
		if (len2 > 0 && str2.charAt(0) == '~') {
			idx2++;
		}

		for (;idx1 < len1 && idx2 < len2; idx1++,idx2++) {
			final char ch1 = Character.toLowerCase(str1.charAt(idx1));
			final char ch2 = Character.toLowerCase(str2.charAt(idx2));
			if (ch1 != ch2) {
				// Returns the difference of the lower-cased characters, e.g. 'a' against 'C' gives
				// 'a' - 'c' = -2.
				return ch1 - ch2;
			}
		}
		return len1 - len2;
	}
	
	/**
	 * Same comparison as compareToIgnoreCase, except that a string that is a prefix of the other
	 * counts as equal, e.g. "ab" against "abc" returns 0.
	 */
	public final static int compareToIgnoreCaseN (String str1,String str2) {
		final int len1 = str1.length();
		final int len2 = str2.length();
		int idx1 = 0;
		int idx2 = 0;
		if (len1 > 0 && str1.charAt(0) == '~') {
			idx1++;
		}
		if (len2 > 0 && str2.charAt(0) == '~') {
			idx2++;
		}

		for (;idx1 < len1 && idx2 < len2; idx1++,idx2++) {
			final char ch1 = Character.toLowerCase(str1.charAt(idx1));
			final char ch2 = Character.toLowerCase(str2.charAt(idx2));
			if (ch1 != ch2) {
				return ch1 - ch2;
			}
		}
		return 0;
	}
	
    /**
     * Helper method that conerts glob expressions to regular expressions.
     * If the user didn't specified any wildcards like * or ? which work as glob
     * expression, then encloses the regular expression with the regexp equivalent
     * or *.
     * 
     * Useful when preparing search expressions to be passed to a database!
     * 
     * @param exp	The glob expression to convert.
     * @return The equivalent regexp expression.
     */
    public final static String getGlobExpression (String exp) {
    	// Empty input and the match-all forms ".*" and "*" return null rather than a pattern. A
    	// null argument throws NullPointerException.
    	if (exp.length() == 0 || exp.equals(".*") || exp.equals("*")) {
    		return null;
    	}
        StringBuffer p=new StringBuffer();
        char c; int len=exp.length();
        for (int i=0;i<len;i++) {
            c=exp.charAt(i);
            // Trace for "a*b?": 'a' is copied, '*' becomes ".*", 'b' is copied and '?' becomes
            // ".", giving "a.*b.".
            switch (c) {
                case '.':
                    p.append('\\');
                    break;
                case '*':
                    p.append('.');
                    break;
                case '?':
                    p.append('.');
                    continue; //do not write this trailling!
                default:
            }
            p.append(c);
        }
        //NOT explicit and contains no * or ?
        String pref_suf="";
        // Input without wildcards is wrapped as a substring match, e.g. "a.b" becomes ".*a\.b.*".
        if (exp.indexOf('*') == -1 && exp.indexOf('?') == -1) {
            pref_suf=".*";
        }
        exp=pref_suf+new String(p)+pref_suf;
        return exp;
    }

	/**
	 * Puts a backslash before each character in the case list below and copies all others
	 * unchanged, e.g. "a+b" becomes "a\+b".
	 */
	public static String escapeRegexpChars (String pat) {
		StringBuffer p=new StringBuffer();
		int len=pat.length();
		for (int i=0;i<len;i++) {
			char c=pat.charAt(i);
			switch (c) {
				//Regular expression characters
				case '+':
				case '?':
				case '$':
				case '*':
				case '.':
				case '(':
				case ')':
				case '|':
				case '[':
				case ']':
				case '{':
				case '\\':
					p.append('\\');
				break;
				default:
				break;
			}
			p.append(c);
		}
		return new String(p);
	}
	
	/**
	 * With an applet, the document opens in a new window through the applet context. Otherwise a
	 * platform command is started, and its process is not waited for.
	 */
	public static void startHtmlBrowser(Applet applet, URL url) throws java.io.IOException {
		if (applet != null) {
			applet.getAppletContext().showDocument(url,"_blank");
		} else {
			String prot = url.getProtocol();
			String host = url.getHost();
			String file = url.getFile();
			if (file.startsWith("//")) {
				file = file.substring(1);
			}
			// The rebuilt URL keeps the protocol, the host and the path with its query. A port or
			// fragment in the original URL is not carried over, and a path starting with "//"
			// loses one slash.
			String strurl = prot + "://" + host + file;
			String os_name=System.getProperty("os.name");
			String cmdLine="netscape "+strurl;
			// "Windows NT" is tested first because it also contains "Windows". Any other OS falls
			// through to the netscape command.
			if (os_name.indexOf("Windows NT") != -1) {
				cmdLine="cmd /c start "+strurl;
			} else if (os_name.indexOf("Windows") != -1) {
				cmdLine="start "+strurl;
			}
			Runtime.getRuntime().exec(cmdLine);
		}
	}

	/**
	 * Splits the string at the separator character.
	 * If the string contains no separator, the whole string is returned as the only field.
	 */
	public final static String[] splitString (String str,char separator) {
		// Trace for "a,b," with ',': "a" and "b" are added at each separator, then the empty
		// remainder after the last one, giving ["a", "b", ""]. An empty string yields [""].
		ArrayList values=new ArrayList(20);
		int off=0,begoff=0;
		while (off != -1) {
			off=str.indexOf(separator,begoff);
			if (off != -1) {
				values.add(str.substring(begoff,off));
			} else if (values.size() != 0) {
				//Add the remainder after the last separator
				values.add(str.substring(begoff));
			}
			// When no separator is left, off is -1, so begoff resets to 0 and the loop ends at the
			// next test.
			begoff=off+1;
		}
		String[] fields=null;
		if (values.size() == 0) {
			fields=new String[1];
			fields[0]=str;
		} else {
			fields=new String[values.size()];
			values.toArray(fields);
		}
		return fields;
	}
	
	/** 
	 * Returns the part of a string that may represent an Java ID identifier
	 * in the specified String.
	 * 
	 * @param atp The String to parse.
	 * @return	The String that contains the ID part.
	 */
	public final static String getIDPart (String atp) {
		// Stops at the first character that is not a letter, digit, '_', '$' or '.', e.g.
		// "foo.bar(x)" gives "foo.bar". A leading non-identifier character gives an empty string.
		char[] nm = atp.toCharArray();
		int idl = 0; int maxlen = nm.length;
		for (;idl < maxlen;idl++) {
			char c = nm[idl];
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '.') {
				break;
			}
		}
		String id = new String(nm,0,idl);
		return id;
	}

	public static String replaceInstallDir (String cmd) {
		// Every "%d%" occurrence is replaced with the install directory followed by its libexec
		// subfolder.
		String execPath=CBPaths.getInstance().getCbInstallDir()+File.separatorChar+"libexec";
		String rcmd=StringUtils.replace(cmd,"%d%",execPath);
		return rcmd;
	}

	/**
	 * Invokes exec for the specified commandline. It delegates to the exec(List, String dir)
	 * function.
	 * @param cmd	The user commandline, as a list of strings.
	 * @return		The process started.
	 * @throws IOException	If something goes wrong.
	 * @see #exec(List,String)
	 */
	public static Process exec (List cmd) throws IOException {
		return exec(cmd,null);
	}

	/**
	 * Invokes exec for the specified commandline. Automatically replaces the
	 * special %d%  string in the commands (case sensitive) to the codeBeamer install directory.
	 * Surrounds all elements of the command with quotation marks in the logged command line.
	 * @param cmd	The user commandline, as a list of strings.
	 * @param runningDir	The running directory where the process should be started. May be null
	 * to start in the default directory.
	 * @return		The process started.
	 * @throws IOException	If something goes wrong.
	 */
	public static Process exec (List cmd,String runningDir) throws IOException {
		String[] acmd=new String[cmd.size()];
		StringBuffer sb=new StringBuffer();
		final int len=acmd.length;
		for (int i=0;i<len;i++) {
			// Each element is expanded separately and passed as its own argument. The double
			// quotes appear only in the logged form, not in the arguments.
			acmd[i]=replaceInstallDir((String)cmd.get(i));
			sb.append('"'+acmd[i]+'"');
			if (i < len-1) sb.append(' ');
		}
		File rundir=null;
		// A null or empty runningDir leaves rundir null, which Runtime.exec treats as the current
		// working directory. The null environment makes the child inherit this process's
		// environment.
		if (runningDir != null && runningDir.length() != 0) {
			rundir=new File(runningDir);
		}
		log.info("exec: <"+sb+"> dir: "+((rundir == null)?".":rundir.getAbsolutePath()));
		return Runtime.getRuntime().exec(acmd,null,rundir);
	}
	
}
