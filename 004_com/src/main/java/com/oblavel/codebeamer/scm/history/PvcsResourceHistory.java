/*
 * Parses PVCS history text into a ResourceHistory: a header names the work file, and each group of
 * Rev, date and Author lines becomes one Entry, whose commit text is the lines that follow it.
 * readItem is shared with PvcsResourceList, which passes readUntilFileSeparator as true so that
 * one call stops after a file's last entry. The constructor passes false, so entries are read to
 * the end of input whatever separators appear.
 */
package com.oblavel.codebeamer.scm.history;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class PvcsResourceHistory extends ResourceHistory {
    
	private static final Logger log = Logger.getLogger(PvcsResourceHistory.class);
	private static final String BLOCK_SEPARATOR = "----------------------------------";
	private static final String FILE_SEPARATOR = "==================================";
	/* 23 Aug 2004 15:23:56 */
	protected static final SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	/* Aug 23 2004 15:23:56 */
	protected static final SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.ENGLISH);

	public PvcsResourceHistory(BufferedReader in, String projectPrefix) throws IOException
	{
		log.debug("projectPrefix <" + projectPrefix + ">");
	    
		try {
		    readItem(this, in, false, projectPrefix);
		}
		finally {
		    in.close();
		}
	}

	protected static void readItem(ResourceHistory resourceHistory, BufferedReader in, boolean readUntilFileSeparator, String projectPrefix) throws IOException
	{
		String line = null;
		String directory = null;
		// The header ends at the first block separator, and only Archive and Workfile lines are
		// used in it.
		while ((line = in.readLine()) != null && !line.startsWith(BLOCK_SEPARATOR)) {
			if (line.startsWith("Archive:")) {
				int off = line.indexOf(':');
	            String wrkf = line.substring(off+1).trim();

	            // The directory is the archive path after the prefix and one separator character,
	            // up to the last slash: for prefix /p and Archive: /p/src/a/Foo.java it becomes
	            // src/a, and a path with no further slash gives null.
	            if ( projectPrefix != null) {
	                off = line.indexOf( projectPrefix );
	                if (off != -1) {
	                    directory = line.substring( off + projectPrefix.length()+1);
		                off = directory.lastIndexOf('/');
		                if (off == -1)
		                    directory = null;
		                else
		                    directory = directory.substring( 0 , off);
	                }
	            }
	            
	            if (log.isDebugEnabled()) {
	                log.debug("Archive: <" + wrkf + "> directory: <" + directory + ">");
	            }
	            continue;
			} else if (line.startsWith("Workfile:")) {
				int off = line.indexOf(':');
				String wrkf = line.substring(off+1).trim();
				// The directory from an earlier Archive line, if there is one, goes in front of
				// the work file name.
				if ( directory != null ) wrkf = directory + '/' + wrkf; 
	            if (log.isDebugEnabled()) {
	                log.debug("Workfile: <" + wrkf + ">");
	            }
				resourceHistory.setWorkFile(wrkf);
			}
		}
		
		// Set up first entry

		Entry entry = new Entry();

		while ((line = in.readLine()) != null) {
			if (log.isDebugEnabled()) {
				log.debug("LINE: <" + line + ">");
			}
			// When an entry has several date lines, only a later date replaces the one already
			// set, so the entry keeps the latest of them.
			if (line.startsWith("Checked in:") || line.startsWith("Last modified:")) {
				int off = line.indexOf(':');
				String dtstr = line.substring(off+1).trim();
				
				try {
					Date dt = dateFormat1.parse(dtstr);

					if (entry.getDate() != null && !entry.getDate().before(dt)) {
						continue;
					} else {
						entry.setDate(dt);
					}
				} catch (ParseException e) {
					// The day-first format is tried first, then the month-first one; if both fail,
					// the entry gets the current time and the failure is logged.
					try {
						Date dt = dateFormat2.parse(dtstr);

						if (entry.getDate() != null && !entry.getDate().before(dt)) {
							continue;
						} else {
							entry.setDate(dt);
						}
					} catch (ParseException e2) {
						entry.setDate(new Date()); // prevent NPE
						log.error("Couln't parse: <" + dtstr + "> " + e2.getMessage());
					}
				}
			} else if (line.startsWith("Rev ")) {
				int off = line.indexOf(' ');
				entry.setRevision(line.substring(off+1).trim());
			} else if (line.startsWith("Author ")) {
				// The line is split into whitespace tokens: the third is the author and the sixth
				// is the modification value. A line with fewer tokens makes nextToken throw
				// NoSuchElementException.
				StringTokenizer st = new StringTokenizer(line);
				st.nextToken(); // Skip "Author"
				st.nextToken(); // Skip "ID:"
				entry.setAuthor(st.nextToken().trim());
				st.nextToken(); // Skip "Modifications:"
				st.nextToken(); // Skip "+"
				String mod = st.nextToken().trim();
				entry.setModifications(mod, "/");
				
				// Read the comment
				
				String commentLine = null;					
				StringBuffer comment = new StringBuffer();
				// Comment lines are joined with newlines until either separator or the end of
				// input; the line that stops the loop is consumed and then checked below.
				while ((commentLine = in.readLine()) != null && !commentLine.startsWith(FILE_SEPARATOR) && !commentLine.startsWith(BLOCK_SEPARATOR)) {
					if (comment.length() != 0) {
						comment.append('\n');
					}
					comment.append(commentLine);
				}
				entry.setCommitText(comment.toString());

				// Prepare the next entry ...
				resourceHistory.add(entry);
				// Returning here leaves the reader open, just past the file separator, so the
				// caller can read the next file.
				if (commentLine != null && commentLine.startsWith(FILE_SEPARATOR) && readUntilFileSeparator) {
				    return;
				}
				
				entry = new Entry();
			}
	    }
	    
	    // Closing the reader at the end of input is how a caller reading repeatedly learns that
	    // nothing is left.
	    in.close();
	}
}
