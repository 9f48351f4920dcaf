/*
 * Reads PVCS archive listings into a list of ResourceHistory objects, one per archived file. The
 * constructor hands the reader to PvcsResourceHistory.readItem over and over and keeps each
 * history that got a work file name. An older reader parses "key=value" listing lines directly and
 * closes each record at the owner line. main loads a file and prints the result.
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

/**
 *
 * This class implement parsing of PVCS archive log files
 * <p>
 *
 */
public class PvcsResourceList extends ResourceHistoryList {

	private static final Logger log = Logger.getLogger( PvcsResourceList.class );

  private final static String PVCS_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
  /**
   * Pattern: weekday name, month name, day, time, zone, year.
   */
  private final static SimpleDateFormat dt_format = new SimpleDateFormat( PVCS_DATE_FORMAT );

  /**
   * Construct object by using BufferedReader
   *
   * @param reader input reader object
   * @param projectPrefix the project name
   */
  public PvcsResourceList( BufferedReader reader, String projectPrefix ) throws IOException {
		try {
		  log.debug( "projectPrefix <"+projectPrefix+">" );
		  // The loop stops only when reader.ready() throws an IOException, which BufferedReader
		  // does once closed. Its boolean result is ignored, so ending the loop depends on that
		  // exception. Exceptions from readItem leave the loop through the finally block.
		  for (;;) {
			  try {
			  	reader.ready();
			  }
			  catch( IOException ex ) {
			    break;
			  }

		  	ResourceHistory rh = new ResourceHistory();
		  	PvcsResourceHistory.readItem( rh, reader, true, projectPrefix );
				// Items for which readItem found no work file name are dropped.
				if( rh.getWorkFile() != null ) add( rh );
		  }
		}
		finally {
			// The reader is closed on normal exit and on exception alike.
			reader.close();
		}
  }

  /**
   * Parse the old format of the PVCS archive listing
   *
   * @param in input reader object
   */
  protected void unusedOldreadFile( BufferedReader in ) throws IOException {

    // entry and rh build up over several lines and are only added when the owner line arrives.
    String line = null;
    ResourceHistory.Entry entry = new ResourceHistory.Entry();
    ResourceHistory rh = new ResourceHistory();

    while( ( line = in.readLine() ) != null ) {
      StringTokenizer st = new StringTokenizer( line, "=", false );
      // Lines with no '=' carry no key/value pair. Of these, only "Locked By:" is used, as the
      // entry state.
      if( st.countTokens() < 2 ) {
        if( line.startsWith( "Locked By:" ) ) {
          int off = line.indexOf( ':' );
          entry.setState( line.substring( off + 1 ).trim() );
        }
        continue;
      }

      try {
        String name = st.nextToken().trim();
        String value = st.nextToken().trim();

        if( name.equals( "EntityType" ) ) {
          // An entity type of "Project" marks the item as a directory.
          rh.setDirectory( value.equals( "Project" ) );
          continue;
        }

        if( name.equals( "Name" ) ) {
          rh.setWorkFile( value );
          continue;
        }

        if( name.equals( "Archive:RevisionCount" ) ) {
          try {
            // The count is stored as the revision string first. A non-numeric count still sets the
            // revision but leaves totalRevisions at 0.
            entry.setRevision( value );
            rh.setTotalRevisions( Integer.parseInt( value ) );
          }
          catch( Exception e ) {}
          continue;
        }

        if( name.equals( "Archive:LastCheckIn" ) ) {
          try {
            Date dt = dt_format.parse( value );
            entry.setDate( dt );
          }
          catch( ParseException e ) {
        	  // An unparseable date falls back to the current time, so the entry always gets a
        	  // date.
        	  entry.setDate(new Date());
        	  log.error("Couln't parse: <"+value+">");
          }
          continue;
        }

        // The owner key ends a record. Keys that come after it belong to the next file, so the
        // listing's key order matters.
        if( name.equals( "Archive:ArchiveOwner" ) ) {
          entry.setAuthor( value );
          rh.add( entry );
          add( rh );
          rh = new ResourceHistory();
          entry = new ResourceHistory.Entry();
        }
      }
      catch( NoSuchElementException ex ) {
    	  log.error("NoSuchElementException");
      }
    }
    in.close();
  }
  
  /**
   * Only for testing
   * @param args
   * @throws IOException
   */
  public static void main( String[] args ) throws IOException {
  	// Sends log4j output to the console. args[0] is the listing file and args[1] the project
  	// prefix.
  	BasicConfigurator.configure();
  	
  	String file = args[0];
  	String project = args[1];

  	PvcsResourceList rh = new PvcsResourceList( new BufferedReader(new FileReader( file )), project );
  	rh.dump();
  	
  }
}
