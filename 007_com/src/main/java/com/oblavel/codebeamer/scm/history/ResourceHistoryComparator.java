package com.oblavel.codebeamer.scm.history;

/**
 * This Comparator is use to compare the ResourceHistory objects (files) of a ResourceHistoryList
 * by the keys of {@link HistoryComparator}; other keys (e.g. 0) compare by the work file name.
 */
public class ResourceHistoryComparator extends HistoryComparator {

  public ResourceHistoryComparator( int ckey, boolean asc ) {
    super( ckey, asc );
  }

  @Override
  public int compare( Object o1, Object o2 ) {
    // Both arguments must be ResourceHistory; anything else throws ClassCastException.
    ResourceHistory rh1 = (ResourceHistory)o1;
    ResourceHistory rh2 = (ResourceHistory)o2;
    int cmpval;

    switch( cmpKey ) {
      case SORT_BY_REVISION:
        cmpval = sortByRevision( rh1.getRevision(), rh2.getRevision() );
        break;

      case SORT_BY_DATE:
        cmpval = compareValues( rh1.getDate(), rh2.getDate() );
        break;

      case SORT_BY_AUTHOR:
        cmpval = compareIgnoreCase( rh1.getAuthor(), rh2.getAuthor() );
        break;

      case SORT_BY_MESSAGE:
        cmpval = compareIgnoreCase( rh1.getCommitText(), rh2.getCommitText() );
        break;

      case SORT_BY_STATE:
        cmpval = compareIgnoreCase( rh1.getState(), rh2.getState() );
        break;

      default:
        // Any key matched by no case above, 0 included, orders by work file name.
        cmpval = compareIgnoreCase( rh1.getWorkFile(), rh2.getWorkFile() );
    }

    // Only nonzero results are negated, so equal entries stay 0 when descending.
    return ( !ascend && cmpval != 0 ) ? -cmpval : cmpval;
  }

  /** Nulls are lower than any value. */
  private static int compareIgnoreCase( String s1, String s2 ) {
    // A single null goes through compareValues and sorts first. Two non-null values ignore case,
    // e.g. "abc" equals "ABC".
    if( s1 == null || s2 == null ) return compareValues( s1, s2 );
    return s1.compareToIgnoreCase( s2 );
  }

  /** Nulls are lower than any value. */
  private static <T extends Comparable<T>> int compareValues( T v1, T v2 ) {
    if( v1 == null ) return v2 == null ? 0 : -1;
    if( v2 == null ) return 1;
    return v1.compareTo( v2 );
  }
}
