/*
 * Builds a list of per-file histories from one PVCS report that holds many files, by calling
 * PvcsResourceHistory.readItem again and again on the same reader. Each call reads one file's
 * header and entries, up to a file separator. The loop stops once readItem has closed the reader
 * at the end of input. A second parser reads name=value records instead, and main runs the list
 * parser on a file.
 */
package com.oblavel.codebeamer.scm.history;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class PvcsResourceList extends ResourceHistoryList {
    private static final Logger log = Logger.getLogger(PvcsResourceList.class);
    private static final String PVCS_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    /**
     * Parses timestamps in the layout produced by Date.toString, using the default locale.
     */
    private static final SimpleDateFormat dt_format = new SimpleDateFormat(PVCS_DATE_FORMAT);
    
    /** Creates a new instance of PvcsResourceList */
    public PvcsResourceList(BufferedReader reader, String projectPrefix) throws IOException
    {
        try {
            log.debug("projectPrefix <" + projectPrefix + ">");
            while (true) {
                // readItem closes the reader at the end of the input, then ready() throws
                try {
                    reader.ready();
                } catch (IOException ex) {
                    return;
                }
                ResourceHistory rh = new ResourceHistory();
                PvcsResourceHistory.readItem(rh, reader, true, projectPrefix);
                // A call that found no Workfile line, such as one that only read leftover trailing
                // text, adds nothing to the list.
                if (rh.getWorkFile() != null) {
                    add(rh);
                }
            }
        }
        finally {
            // Closing in finally also releases the reader when readItem throws.
            reader.close();
        }
    }

    protected void unusedOldreadFile(BufferedReader in) throws IOException
    {
        String line = null;
        Entry entry = new Entry();
        ResourceHistory rh = new ResourceHistory();
        
        while((line = in.readLine()) != null ) {
            // Only lines that split into at least two parts around '=' are treated as records; any
            // other line is checked only for a Locked By value, which becomes the current entry's
            // state.
            StringTokenizer st = new StringTokenizer(line,"=",false);
            int num = st.countTokens();
            if( num < 2 ) {
                if (line.startsWith("Locked By:")) {
                    int off = line.indexOf(':');
                    entry.setState( line.substring(off+1).trim());
                }
                continue;
            }
            
            try {
                String name = st.nextToken().trim();
                String value = st.nextToken().trim();
                
                if (name.equals("EntityType")) {
                    rh.setDirectory( value.equals("Project") );
                } else if (name.equals("Name")) {
                    rh.setWorkFile( value );
                } else if (name.equals("Archive:RevisionCount")) {
                    // The revision text is stored before the parse, so a count that is not a
                    // number still sets the revision but leaves the total unset.
                    try {
                        entry.setRevision( value );
                        rh.setTotalRevisions(Integer.parseInt(value));
                    } catch (Exception ex) {}
                } else if (name.equals("Archive:LastCheckIn")) {
                    try {
                        Date dt = dt_format.parse( value );
                        entry.setDate( dt );
                    } catch (ParseException e) {
                        entry.setDate(new Date());
                        log.error("Couln't parse: <" + value + ">");
                    }
                } else if (name.equals("Archive:ArchiveOwner")) {
                    // The owner field ends a record: the entry and its history are added and new
                    // ones are started, so a field must come before ArchiveOwner to belong to that
                    // record.
                    entry.setAuthor( value );
                    rh.add( entry );
                    add(rh);
                    rh = new ResourceHistory();
                    entry = new Entry();
                }
            } catch (NoSuchElementException ex) {
                log.error("NoSuchElementException");
            }
        }
        in.close();
    }
    
    /**
     * Takes the report file path and the project prefix as its two arguments, sets up console
     * logging and dumps the parsed list.
     */
    public static void main(String args[]) throws IOException
    {
        BasicConfigurator.configure();
        String file = args[0];
        String project = args[1];
        PvcsResourceList rh = new PvcsResourceList(new BufferedReader(new FileReader(file)), project );
        rh.dump();
    }
}
