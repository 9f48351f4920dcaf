/*
 * Holds the revision history of one versioned file or directory as a list of Entry objects, one
 * per revision. As entries are added, the resource-level state, author, text, revision and
 * modifications are copied from the one with the latest date, and task ids are collected. Symbolic
 * names (tags) are kept per revision. Sorting reorders the entry list in place with
 * HistoryComparator, so firstElement depends on the last sort.
 */
package com.oblavel.codebeamer.scm.history;

import com.oblavel.codebeamer.utils.CompareToIgnoreCase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implement the ResourceHistory of Cvs, SourceSafe, Perforce, ClearCase and other vendors
 * <p>
 *
 */

public class ResourceHistory implements Serializable {
	
	private static final Logger log = Logger.getLogger( ResourceHistory.class );
	
  /**
   * One revision of the resource. Most String setters trim their argument and ignore null, so
   * earlier values are kept.
   */
  public static class Entry implements Serializable {

    private String        rev          = null;
    private Date          date         = null;
    private String        authr        = null;
    private String        stat         = "";
    private String        action       = "";
    private String        modifs       = "";
    private int           addedLines   = 0;
    private int           deletedLines = 0;
    private int           movedLines   = 0;
    private String        branches     = null;
    private String        commit_text  = "";
    private String 				  task_id      = null;
    private String 				  predecessors = null;
    private String 				  successors   = null;
    private String 				  from   			 = null;
    private boolean       renamed      = false;

    public Entry() {
    }

    public String getAuthor() {
      return authr;
    }

    public void setAuthor( String atr ) {
      if( atr != null ) authr = atr.trim();
    }

    public String getBranches() {
      return branches;
    }

    public void setBranches( String br ) {
      // The argument must not be null. One trailing ';' is removed, e.g. " 1.2.2; " becomes
      // "1.2.2".
      branches = br.trim();
      if( branches.endsWith( ";" ) ) {
        branches = branches.substring( 0, branches.length() - 1 ).trim();
      }
    }

    public String getCommitText() {
      return commit_text;
    }

    public void setCommitText( String txt ) {
      if( txt != null ) commit_text = txt.trim();
    }

    public Date getDate() {
      return date;
    }

    public void setDate( Date d ) {
      // A null date is ignored, so date stays null until a real value is set.
      if( d != null ) date = d;
    }

    public int getAddedLines() {
      return addedLines;
    }

    public int getMovedLines() {
      return movedLines;
    }

    public int getDeletedLines() {
      return deletedLines;
    }

    public String getModifications() {
      return modifs; 
    }
    
    public void setModifications( String mod ) {
    	setModifications( mod, " " );
    }
    
    /**
     * Expects "added deleted [moved]" split by sep. For example, "+12 -3" with " " gives added 12
     * and deleted -3, since only a leading '+' is stripped. A non-numeric token leaves its counter
     * unchanged. With fewer than two tokens the error is logged, and a parsed added count stays.
     * mod must not be null.
     */
    public void setModifications( String mod, String sep ) {
      modifs = mod.trim();
      StringTokenizer st = new StringTokenizer( modifs, sep, false );
      try {
        String v = st.nextToken().trim();
        if( v.startsWith( "+" ) ) v = v.substring( 1 );
        try {
          addedLines = Integer.parseInt( v );
        }
        catch( NumberFormatException e ) {}

        v = st.nextToken().trim();
        if( v.startsWith( "+" ) ) v = v.substring( 1 );
        try {
          deletedLines = Integer.parseInt( v );
        }
        catch( NumberFormatException e ) {}
        
        if( st.hasMoreTokens() ) {
          try {
            movedLines = Integer.parseInt( st.nextToken().trim() );
          }
          catch( NumberFormatException e ) {}
        }
      }
      catch( NoSuchElementException ex ) {
    	  log.error( "NoSuchElementException", ex );
      }
    }

    public String getParentRevision() {
    	String pred = getPredecessors();
    	if (pred != null) 
    		return pred;
    	
      String parent = null;

      if( rev == null || rev.length() == 0 ) return parent;

      int lstdotoff = rev.lastIndexOf( '.' );
      int lastrevval = -1;
      try {
        lastrevval = Integer.parseInt( rev.substring( lstdotoff + 1 ) );
      }
      catch( NumberFormatException ex ) {
        return null;
      }

      if( lastrevval <= 1 ) {
        StringTokenizer st = new StringTokenizer( rev, ".", false );
        int cou = st.countTokens() - 2;
        StringBuffer sb = new StringBuffer();
        for( int i=0; i<cou; i++ ) {
        	sb.append( st.nextToken() );
        	if( i < cou - 1) sb.append('.');
        }
        parent = sb.toString();
      }
      else {
        parent = rev.substring( 0, lstdotoff + 1 ) + ( lastrevval - 1 );
      }
      
      return parent;
    }

    public String getRevision() {
      return rev;
    }

    public void setRevision( String r ) {
      // Unlike the other setters, null clears the revision.
      rev = r == null ? null : r.trim();
    }

    public String getState() {
      return stat;
    }

    public void setState( String s ) {
      if( s != null ) stat = s.trim();
    }

    public String getAction() {
      return action;
    }

    public void setAction( String a ) {
      if( a != null ) action = a.trim();
    }
    
    public String getTask_id() {
      return task_id;
    }

    public void setTask_id( String t ) {
      // Stored without trimming.
      if( t != null ) task_id = t;
    }

		public String getPredecessors() {
			return predecessors;
		}

		public void setPredecessors(String string) {
			this.predecessors = string;
		}

		public String getSuccessors() {
			return successors;
		}

		public void setSuccessors(String string) {
			this.successors = string;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String frm) {
			this.from = frm;
		}

		public boolean isRenamed() {
			return renamed;
		}

		public void setRenamed(boolean v) {
			this.renamed = v;
		}
  }

  private boolean    isDirectory      = false;
  private String     tags             = null;
  /**
   * Entry objects in insertion order until sort() reorders them in place.
   */
  private List       resourceHistoryEntry = new ArrayList();
  private String     workFile         = null;
  private String     repositoryFilename = null;
  private String     description      = null;
  private String     head             = null;
  private String     branch           = null;
  private int        totalRevisions   = 0;

  /**
   * These summary fields reflect the latest-dated entry passed to add.
   */
  private String     state                 = "";
  /**
   * Maps each revision to its own map of name to revision, ordered by CompareToIgnoreCase.
   */
  private Map        symbolicName     = new HashMap();
  private Date       lastDate              = null;
  private String     author                = null;
  private String     commitText            = "";
  private String     revision              = "";
  private String     modifications         = "";
  private List       assignedTasks    = new ArrayList();

  private String     lock_owner = null;
  private Date       lock_creation_date = null;

  public ResourceHistory() {
  }

  public void putSymbolicName( String rev, String name ) {
    Map revMap = (Map)symbolicName.get( rev );
    if( revMap == null ) {
      revMap = new TreeMap( new CompareToIgnoreCase() );
      symbolicName.put( rev, revMap );
    }
    // Adding a name that is already there for this revision replaces it instead of duplicating.
    revMap.put( name, rev );
  }

  public Map getSymbolicNames( String rev ) {
    // Null when the revision has no symbolic names.
    return (Map)symbolicName.get( rev );
  }

  public List sort( int key, boolean asc ) {
    // Sorts the stored list itself and returns it, not a copy.
    Collections.sort( resourceHistoryEntry, new HistoryComparator( key, asc ) );
    return resourceHistoryEntry;
  }

  public List sort() {
    // Default order is by revision, descending, so the highest revision comes first.
    return sort( HistoryComparator.SORT_BY_REVISION, false );
  }

  public List values() {
    return resourceHistoryEntry;
  }

  public String getModifications() {
    return modifications;
  }

  public String getAuthor() {
    return author;
  }

  public Date getDate() {
    // A clone is returned so callers cannot change the stored summary date.
    return lastDate == null ? null : (Date)lastDate.clone();
  }

  public String getCommitText() {
    return commitText;
  }

  public String getRevision() {
    return revision;
  }

  public Entry getLastRevision() {
    // Gives the newest revision only while the list is in descending order, as sort() leaves it.
    return firstElement();
  }

  public Entry firstElement() {
    if( resourceHistoryEntry.isEmpty() ) {
      // An empty history returns a new blank Entry, which is not added to the list.
      return new Entry();
    }
    return (Entry)resourceHistoryEntry.get( 0 );
  }

  public void add( Entry entry ) {
    // The first entry always fills the summary. Later entries replace it only if strictly later,
    // so of equal dates the earlier-added one stays. If the summary date is still null, the next
    // entry overwrites it again.
    if( lastDate == null || lastDate.before( entry.getDate() ) ) {
      lastDate        = entry.getDate();
      state           = entry.getState();
      author          = entry.getAuthor();
      commitText      = entry.getCommitText();
      revision        = entry.getRevision();
      modifications   = entry.getModifications();
    }
    
    if( entry.getTask_id() != null ) {
    	// The same task id can appear several times if several entries carry it.
    	assignedTasks.add( entry.getTask_id() );
    }
    
    resourceHistoryEntry.add( entry );
  }

  public String getTags() {
    return tags;
  }

  public void setTags( String tags ) {
    this.tags = tags;
  }

  public String getBranch() {
    return branch;
  }

  public void setBranch( String branch ) {
    // setBranch, setDescription and setHead all trim, so their arguments must not be null.
    this.branch = branch.trim();
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String description ) {
    this.description = description.trim();
  }

  public String getHead() {
    return head;
  }

  public void setHead( String head ) {
    this.head = head.trim();
  }

  public int getTotalRevisions() {
    return totalRevisions;
  }

  public void setTotalRevisions( int totalRevisions ) {
    this.totalRevisions = totalRevisions;
  }

  /**
   * get short name without Path component
   */
  public String getShortWorkFileName() {
    // workFile must be set. Slashes are already normalised, so "src/a/B.java" gives "B.java".
    int off = workFile.lastIndexOf( '/' );
    if( off != -1 ) {
      return workFile.substring( off + 1 );
    }
    return workFile;
  }

  public String getWorkFile() {
    return workFile;
  }

  public void setWorkFile( String name ) {
    this.workFile = name;
    // Backslashes become '/', so paths compare the same whatever separator the source used.
    if( this.workFile != null ) this.workFile = this.workFile.trim().replace( '\\', '/' );
  }

  public String getRepositoryFilename() {
    return repositoryFilename;
  }

  public void setRepositoryFilename( String name ) {
    this.repositoryFilename = name;
    if( this.repositoryFilename != null ) this.repositoryFilename = this.repositoryFilename.trim().replace( '\\', '/' );
  }


	public String getState() {
		return state;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean b) {
		isDirectory = b;
	}

	public List getAssignedTasks() {
		return assignedTasks;
	}

  public String getLockOwner() {
    return lock_owner;
  }

  public void setLockOwner( String v ) {
    // Blank or whitespace-only owners are stored as null.
    lock_owner = StringUtils.trimToNull( v );
  }

  public Date getLockCreationDate() {
    return lock_creation_date;
  }

  public void setLockCreationDate( Date v ) {
    lock_creation_date = v;
  }
}
