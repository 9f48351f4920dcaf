package com.oblavel.codebeamer.scm.history;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Implement the list of ResourceHistory objects for files of local or remote project
 * <p>
 *
 */
public class ResourceHistoryList extends ArrayList {

  /**
   * Sort array by the default key (0) in ascending order
   *
   * @return the Array list of objects
   */
  public List sort() {
    // Key 0 is passed as the default key.
    return sort( 0, true );
  }

  /**
   * Sort array by sort key in asc/desc direction
   *
   * @param key the sort key
   * @param asc flag specifying ascending order
   *
   * @return the Array list of objects
   */
  public List sort( int key, boolean asc ) {
    Collections.sort( this, new ResourceHistoryComparator( key, asc ) );
    return this;
  }

  /**
   * Add File parameter or object of ResourceHistory class to array list
   *
   * @param o the File or ResourceHistory object
   */
  @Override
  public boolean add( Object o ) {
    // A plain File is wrapped in a ResourceHistory with one entry dated by its modification time,
    // so the list holds only ResourceHistory objects.
    if( o instanceof File ) {
      File file = (File)o;
      ResourceHistory rh = new ResourceHistory();
      rh.setDirectory( file.isDirectory() );
      rh.setWorkFile( file.getName() );
      ResourceHistory.Entry entry = new ResourceHistory.Entry();
      entry.setDate( new Date( file.lastModified() ) );
      entry.setState( "" );
      entry.setRevision( "" );
      entry.setAuthor( "" );
      rh.add( entry );
      o = rh;
    }
    super.add( o );
    // The result is always true, as with ArrayList.
    return true;
  }

  /**
   * Dump array list of ResourceHistory objects to standard output (for DEBUG) 
   *
   */
  public void dump()
  {
	  Iterator mit = this.iterator();
	  while( mit.hasNext() ) {
		  ResourceHistory rh = (ResourceHistory)mit.next();
		  System.out.println("FILE: <"+rh.getWorkFile()+"> head: "+rh.getHead()+" tot_rev:"+rh.getTotalRevisions()+" <br: "+rh.getBranch()+"> date:"+rh.getDate());
		  
		  Iterator it = rh.values().iterator();
		  while( it.hasNext() ) {
			  ResourceHistory.Entry entry = (ResourceHistory.Entry) it.next();
		  	  System.out.println("  "+entry.getRevision()+" DATE: "+entry.getDate()+","+entry.getAuthor()+", TXT: <"+entry.getCommitText()+">");
		  }
	  }
  }
}
