package com.oblavel.codebeamer.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * A {@link AnchoredPeriod} is a period that can be anchored/attached to another period
 *
 */
public class AnchoredPeriod implements Serializable {

	/**
	 * Anchor/end-point + direction
	 */
	public static enum Anchor {
		/** The one that contains the given date */
		Current,
		/** The one that ends on the given date */
		Last,
		/** The one that is before the end date of another */
		Past,
		/** The one that begins on the given date */
		Next,
		/** The one that begins after the end date of another */
		Future;
		
		/**
		 * Matching is trimmed and case-insensitive. "this" is an alias of Current, any name
		 * starting with "Prev" gives Past and any starting with "Follow" gives Future. Blank or
		 * unknown names give null.
		 */
		public static Anchor decode(String name) {
			if ((name = StringUtils.trimToNull(name)) != null) {
				if (StringUtils.equalsIgnoreCase(name, "this")) {
					return Current;
				} else if (StringUtils.equalsIgnoreCase(name, Current.name())) {
					return Current;
				} else if (StringUtils.equalsIgnoreCase(name, Last.name())) {
					return Last;
				} else if (StringUtils.equalsIgnoreCase(name, Past.name()) || StringUtils.startsWithIgnoreCase(name, "Prev")) {
					return Past;
				} else if (StringUtils.equalsIgnoreCase(name, Next.name())) {
					return Next;
				} else if (StringUtils.equalsIgnoreCase(name, Future.name()) || StringUtils.startsWithIgnoreCase(name, "Follow")) {
					return Future;
				}
			}
			return null;
		}
	}

	/**
	 * Which edge/end-point of the period to choose?
	 */
	public static enum Edge {
		/**
		 * Beginning
		 */
		Begin,
		/**
		 * End
		 */
		End;
		
		/**
		 * Get the matching edge date of the given period
		 * @param period the period
		 * @param date the anchor date
		 * @param timezone for the period
		 * @return matching edge date
		 */
		public Date of(AnchoredPeriod period, Date date, TimeZone timezone) {
			return (period != null ? period.getEdge(this, date, timezone) : null);
		}
		
		/**
		 * Matches by prefix, so "Beginning", "Start" and "Ending" are accepted too. Anything else
		 * gives null.
		 */
		public static Edge decode(String name) {
			if ((name = StringUtils.trimToNull(name)) != null) {
				if (StringUtils.startsWithIgnoreCase(name, Begin.name()) || StringUtils.startsWithIgnoreCase(name, "Start")) {
					return Begin;
				} else if (StringUtils.startsWithIgnoreCase(name, End.name())) {
					return End;
				}
			}
			return null;
		}
	}
	
	public final static AnchoredPeriod TODAY = new AnchoredPeriod(Anchor.Current, 1, CalendarUnit.Day);
	public final static AnchoredPeriod YESTERDAY = new AnchoredPeriod(Anchor.Past, 1, CalendarUnit.Day);
	public final static AnchoredPeriod TOMORROW = new AnchoredPeriod(Anchor.Future, 1, CalendarUnit.Day);

	public final static AnchoredPeriod THIS_WEEK = new AnchoredPeriod(Anchor.Current, 1, CalendarUnit.Week);
	public final static AnchoredPeriod LAST_WEEK = new AnchoredPeriod(Anchor.Past, 1, CalendarUnit.Week);
	public final static AnchoredPeriod NEXT_WEEK = new AnchoredPeriod(Anchor.Future, 1, CalendarUnit.Week);

	public final static AnchoredPeriod THIS_MONTH = new AnchoredPeriod(Anchor.Current, 1, CalendarUnit.Month);
	public final static AnchoredPeriod LAST_MONTH = new AnchoredPeriod(Anchor.Past, 1, CalendarUnit.Month);
	public final static AnchoredPeriod NEXT_MONTH = new AnchoredPeriod(Anchor.Future, 1, CalendarUnit.Month);

	public final static AnchoredPeriod THIS_YEAR = new AnchoredPeriod(Anchor.Current, 1, CalendarUnit.Year);
	public final static AnchoredPeriod LAST_YEAR = new AnchoredPeriod(Anchor.Past, 1, CalendarUnit.Year);
	public final static AnchoredPeriod NEXT_YEAR = new AnchoredPeriod(Anchor.Future, 1, CalendarUnit.Year);

	private Anchor anchor;
	private int size;
	private CalendarUnit unit;
	
	/**
	 * With a null anchor the sign of size picks it: negative gives Last, zero gives Current and
	 * positive gives Next. For example, (null, -3, Month) becomes (Last, 3, Month). Size is always
	 * at least 1 and unit defaults to Day.
	 */
	public AnchoredPeriod(Anchor anchor, int size, CalendarUnit unit) {
		if (anchor == null) {
			if (size < 0) {
				this.anchor = Anchor.Last;
				size = Math.abs(size);
			} else if (size == 0) {
				this.anchor = Anchor.Current;
			} else {
				this.anchor = Anchor.Next;
			}
		} else {
			this.anchor = anchor;
			size = Math.abs(size);
		}
		this.size = Math.max(1, size);
		this.unit = unit != null ? unit : CalendarUnit.Day;
		
		// Size 1 maps Last/Next onto Past/Future, so (null, 1, Day) equals TOMORROW. Current
		// always has size 1. This normalization is what lets equals() and toString() treat
		// equivalent definitions alike.
		if (this.size == 1) {
			switch (this.anchor) {
				case Last:
					this.anchor = Anchor.Past;
					break;
				case Next:
					this.anchor = Anchor.Future;
					break;
				default:
					break;
			}
		} else if (this.anchor == Anchor.Current) {
			this.size = 1;
		}
	}

	public final Anchor getAnchor() {
		return anchor;
	}

	public final int getSize() {
		return size;
	}

	public final CalendarUnit getUnit() {
		return unit;
	}

	/**
	 * Get the beginning and end edges of the period for the given anchor date
	 * @param anchorDate the anchor date
	 * @param timezone for the period
	 * @return a 2 element array containing the beginning on index 0 and end on index 1
	 */
	public Date[] getEdges(Date anchorDate, TimeZone timezone) {
		// Both edges start from the beginning of the unit that contains the anchor date. The end
		// edge is the start of the unit after the range.
		Calendar cal = unit.getBegin(anchorDate, timezone);
		
		Date[] edge = new Date[2];
		
		switch(anchor) {
			// Falls through on purpose. Last shifts one unit ahead first, so its range includes
			// the anchor's unit. Past ends where the anchor's unit begins, so (Past, 1, Day)
			// covers the day before.
			case Last:
				unit.shift(cal, 1);
			case Past:
				edge[1] = cal.getTime();
				unit.shift(cal, -size);
				edge[0] = cal.getTime();
				break;
			// Falls through on purpose. Future skips the anchor's unit, while Next and Current
			// begin with it.
			case Future:
				unit.shift(cal, 1);
			case Next:
			case Current:
				edge[0] = cal.getTime();
				unit.shift(cal, size);
				edge[1] = cal.getTime();
				break;
			default:
				throw new IllegalArgumentException("Period anchor '" + anchor + "' not supported");
		}
		
		return edge;
	}

	/**
	 * Get the given edge/end-point date of the period for the given anchor date
	 * @param edge which edge to return
	 * @param anchorDate the anchor date
	 * @param timezone for the period
	 * @return a the requested edge date of the period
	 */
	public Date getEdge(Edge edge, Date anchorDate, TimeZone timezone) {
		Date date = null;
		if (edge != null) {
			Date[] edges = getEdges(anchorDate, timezone);
			// Any non-null edge other than Begin yields the end edge. A null edge yields null
			// without computing the range.
			date = (Edge.Begin.equals(edge) ? edges[0] : edges[1]); 
		}
		return date;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((anchor == null) ? 0 : anchor.hashCode());
		result = prime * result + size;
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof AnchoredPeriod) {
			AnchoredPeriod other = (AnchoredPeriod)obj;
			// Anchor and unit are never null after the constructor, so they can be dereferenced
			// directly.
			return getAnchor().equals(other.getAnchor()) && getSize() == other.getSize() && getUnit().equals(other.getUnit());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// These three constants get their own names, and the same names are accepted back by
		// Decoder.parse.
		if (equals(TODAY)) {
			return "Today";
		} else if (equals(TOMORROW)) {
			return "Tomorrow";
		} else if (equals(YESTERDAY)) {
			return "Yesterday";
		}
		StringBuilder buf = new StringBuilder(20);
		if (size == 1) {
			String prefix = anchor.toString();
			switch (anchor) {
				case Past:
				case Last:
					prefix = Anchor.Last.toString();
					break;
				case Future:
				case Next:
					prefix = Anchor.Next.toString();
					break;
				case Current:
					prefix = "This";
					break;
				default:
					break;
			}
			buf.append(prefix).append(" ").append(StringUtils.uncapitalize(unit.toString()));
		} else {
			// For size above 1 the anchor name is printed as is, followed by the size and the unit
			// with an "s" appended.
			buf.append(anchor).append(" ").append(size).append(" ").append(StringUtils.uncapitalize(unit.toString())).append("s");
		}
		return buf.toString();
	}

	public static AnchoredPeriod decode(String definition) {
		try {
			return new Decoder(definition).decode();
		} catch (ParseException ex) {
			// Turns the checked parse failure into an unchecked one.
			throw new IllegalArgumentException(ex);
		}
	}
	
	public static class Decoder extends StringDecoder<AnchoredPeriod> {

		/**
		 * Create decoder for the given definition
		 * @param definition
		 */
		public Decoder(String definition) {
			super(definition);
		}
		
		/**
		 * Create wrapper decoder
		 * @param prefix first processed section
		 */
		public Decoder(StringDecoder<?> prefix) {
			super(prefix);
		}
		
		@Override
		public AnchoredPeriod parse() throws ParseException {
			// Grammar is [anchor] [size] [unit], where each part is optional but at least one must
			// match. An anchor with nothing after it means one day, and a size with nothing after
			// it means days. A unit alone gives size 0 and no anchor, which the constructor turns
			// into the current period, e.g. "week" equals THIS_WEEK.
			if (StringUtils.equalsIgnoreCase(token, "Today")) {
				token = null;
				return TODAY;
			} else if (StringUtils.equalsIgnoreCase(token, "Tomorrow")) {
				token = null;
				return TOMORROW;
			} else if (StringUtils.equalsIgnoreCase(token, "Yesterday")) {
				token = null;
				return YESTERDAY;
			}
			Anchor anchor = Anchor.decode(token);
			if (anchor != null) {
				if (!parser.hasMoreTokens()) {
					token = null;
					return new AnchoredPeriod(anchor, 1, CalendarUnit.Day);
				}
				token = parser.nextToken();
			}
			
			boolean defaultSize = true;
			int size = 0;
			try {
				// When this is not a number, token is left as it is so it can still be decoded as
				// a unit.
				size = Integer.parseInt(token);
				defaultSize = false;
				if (!parser.hasMoreTokens()) {
					token = null;
					return new AnchoredPeriod(anchor, size, CalendarUnit.Day);
				}
				token = parser.nextToken();
			} catch(NumberFormatException ex) {
				// No size
			}
			
			CalendarUnit unit = CalendarUnit.decode(token);
			
			// After a unit, token holds the following unconsumed token for a wrapping decoder, or
			// null if input is exhausted.
			if (unit != null) {
				if (parser.hasMoreTokens()) {
					token = parser.nextToken();
				} else {
					token = null;
				}
			}
			if (anchor == null && defaultSize && unit == null) {
				throw new ParseException("Could not decode '" + token + "' into an anchored period", 0);
			}
			 
			return new AnchoredPeriod(anchor, size, unit);
		}

	}

}
