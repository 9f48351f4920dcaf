package com.oblavel.codebeamer.scm.history;

import java.util.Comparator;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This Comparator is use to compare objects of ResourceHistoryList class
 * (ArrayList of ResourceHistory objects) by different keys
 * <p>
 *
 */
public class HistoryComparator implements Comparator {

  /** revision key kont compare by */
  public static final int           SORT_BY_REVISION  = 1;

  /** date key to compare by */
  public static final int           SORT_BY_DATE      = 2;

  /** author key to compare by */
  public static final int           SORT_BY_AUTHOR    = 3;

  /** message key to compare by */
  public static final int           SORT_BY_MESSAGE   = 4;

  /** file lenght key to compare by (Approximate by num of added and deleted lines) */
  public static final int           SORT_BY_CHANGES   = 5;

  /** state key to compare by */
  public static final int           SORT_BY_STATE     = 6;

  /** task id message key to compare by */
  public static final int           SORT_BY_TASK      = 7;

  /** the sort key */
  protected int cmpKey = SORT_BY_DATE;

  /** ascending order? or descending */
  protected boolean ascend = false;

  /** default construct e.g. Descending order and key = SORT_BY_DATE */
  public HistoryComparator() {}

  /**
   * Construct object by ASC key
   *
   * @param asc the ascending order flag
   */
  public HistoryComparator( boolean asc ) {
    ascend = asc;
  }

  /**
   * Construct object
   *
   * @param ckey the sort key
   */
  public HistoryComparator( int ckey ) {
    cmpKey = ckey;
  }

  /**
   * Construct object
   *
   * @param ckey the sort key
   * @param asc the ascending order flag
   */
  public HistoryComparator( int ckey, boolean asc ) {
    cmpKey = ckey;
    ascend = asc;
  }

  /* (non-Javadoc)
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare( Object o1, Object o2 ) {
    ResourceHistory.Entry rev1 = (ResourceHistory.Entry)o1;
    ResourceHistory.Entry rev2 = (ResourceHistory.Entry)o2;
    int cmpval = 0;

    // Cases fall through on a tie, so equal keys are broken by the next case. For example, state
    // falls to author and then to date. Date ends the chain, changes fall to revision, and task
    // falls to message.
    switch( cmpKey ) {

      case SORT_BY_STATE:   // state
        String sta1 = rev1.getState();
        String sta2 = rev2.getState();
        cmpval = sta1.compareToIgnoreCase( sta2 );
        if( cmpval != 0 ) break;

      case SORT_BY_AUTHOR:   // author
        cmpval = rev1.getAuthor().compareToIgnoreCase( rev2.getAuthor() );
        if( cmpval != 0 ) break;

      case SORT_BY_DATE:    // by date
        Date dt1 = rev1.getDate();
        Date dt2 = rev2.getDate();

        // Check for null
        if( dt1 == null && dt2 == null ) {
          cmpval = 0;
          break;
        }
        if( dt1 == null ) {
          cmpval = -1;
          break;
        }
        if( dt2 == null ) {
          cmpval = 1;
          break;
        }

        cmpval = rev1.getDate().compareTo( rev2.getDate() );
        break;

      case SORT_BY_CHANGES:   // by file lenght approximated by num of changed lines
        // Math.abs keeps signed line counts from cancelling, so a change is measured by its total
        // added and deleted lines.
        int rev1_lines = Math.abs( rev1.getAddedLines() ) + Math.abs( rev1.getDeletedLines() );
        int rev2_lines = Math.abs( rev2.getAddedLines() ) + Math.abs( rev2.getDeletedLines() );
        if( rev1_lines < rev2_lines ) cmpval = -1;
        else
          if( rev1_lines > rev2_lines ) cmpval = 1;
          else cmpval = 0;
        if( cmpval != 0 ) break;

      case SORT_BY_REVISION:   // revision
        cmpval = sortByRevision( rev1.getRevision(), rev2.getRevision() );
        break;


      case SORT_BY_TASK: // task id message
        String tsk1 = rev1.getTask_id();
        String tsk2 = rev2.getTask_id();
        // In ascending order a missing task id sorts first, and two missing ids fall through to
        // the message.
        if( tsk1 == null && tsk2 != null ) cmpval = -1;
        else if( tsk1 != null && tsk2 == null ) cmpval = 1;
        else if( tsk1 != null && tsk2 != null ) cmpval = tsk1.compareToIgnoreCase( tsk2 );
        if( cmpval != 0 ) break;

      case SORT_BY_MESSAGE: // commit message
        // State, author and commit text must be non-null here, otherwise compareToIgnoreCase
        // throws.
        cmpval = rev1.getCommitText().compareToIgnoreCase( rev2.getCommitText() );
        break;
        
      default:
        cmpval = 0;
    }

    // Descending is the default, so the sign is flipped unless ascend is set.
    return ( !ascend && cmpval != 0 ) ? -cmpval : cmpval;
  }

  /**
   *  Custom comparator for revision numbers
   *  1.7.2.1 is greater than 1.7.2.0
   *  1.8.0.0 > 1.7.10
   *
   * @param rv1 the first revision string
   * @param rv2 the second revision string
   * @return negative, zero or positive if the first revision is lower, equal or greater
   */
  protected int sortByRevision( String rv1, String rv2 ) {
    String rev1 = getFilteredRevision( rv1 );
    String rev2 = getFilteredRevision( rv2 );

    StringTokenizer st1 = new StringTokenizer( rev1, ".", false );
    StringTokenizer st2 = new StringTokenizer( rev2, ".", false );

    int r1, r2;
    String sr1, sr2;
    int cmpval = 0;

    // Numeric parts compare by value, so "1.10" is greater than "1.9". If either part is not a
    // number, the pair compares as text.
    while( cmpval == 0 && st1.hasMoreTokens() && st2.hasMoreTokens() ) {
      sr1 = st1.nextToken();
      sr2 = st2.nextToken();

      try {
        // If both numbers then compare as numbers
        r1 = Integer.parseInt( sr1 );
        r2 = Integer.parseInt( sr2 );
        cmpval = r1 - r2;
      }
      catch( NumberFormatException ex ) {
        // If one is string compare as string
        cmpval = sr1.compareToIgnoreCase( sr2 );
      }
    }

    // When the common prefix is equal, the longer revision is greater, so "1.7.2" is greater than
    // "1.7".
    if( cmpval == 0 ) cmpval = st1.countTokens() - st2.countTokens();

    return cmpval;
  }


  /**
   * Remove Branch name from revision string
   *
   * @param rev the revision string
   * @return  the filtered revision string
   */
  private String getFilteredRevision( String rev ) {
    String r = rev;
    // Null and "NONE" become "", which compares lower than any real revision.
    if( r == null || r.equals( "NONE" ) ) return "";

    int off = r.indexOf( ':' );
    // A branch prefix is only stripped when a colon is present.
    if( off == -1 ) return r;
    r = r.substring( 0, off );

    off = r.indexOf( '~' );
    if( off == -1 ) off = r.indexOf( '-' );
    // The text up to a '~', or failing that a '-', is dropped. For example "br~1.5:x" gives "1.5".
    // With neither mark, the substring starts at 0.
    r = r.substring( off + 1 );
    return r;
  }

}
