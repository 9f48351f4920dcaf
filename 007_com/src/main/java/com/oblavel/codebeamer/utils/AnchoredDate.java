package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.utils.AnchoredPeriod.Edge;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * A date relative to another date (by default now): the begin or end edge of an {@link AnchoredPeriod},
 * e.g. "End of this week" or "Begin of last 3 months".
 */
public class AnchoredDate implements Serializable {

	/**
	 * AnchoredDates.getAsMap lists every public static AnchoredDate field under its field name.
	 * Adding, renaming or removing a constant here therefore changes the keys of that map.
	 */
	public static final AnchoredDate BEGIN_OF_TODAY = new AnchoredDate(Edge.Begin, AnchoredPeriod.TODAY);
	public static final AnchoredDate END_OF_TODAY = new AnchoredDate(Edge.End, AnchoredPeriod.TODAY);
	public static final AnchoredDate BEGIN_OF_TOMORROW = new AnchoredDate(Edge.Begin, AnchoredPeriod.TOMORROW);
	public static final AnchoredDate BEGIN_OF_YESTERDAY = new AnchoredDate(Edge.Begin, AnchoredPeriod.YESTERDAY);

	public static final AnchoredDate BEGIN_OF_THIS_WEEK = new AnchoredDate(Edge.Begin, AnchoredPeriod.THIS_WEEK);
	public static final AnchoredDate END_OF_THIS_WEEK = new AnchoredDate(Edge.End, AnchoredPeriod.THIS_WEEK);
	public static final AnchoredDate BEGIN_OF_NEXT_WEEK = new AnchoredDate(Edge.Begin, AnchoredPeriod.NEXT_WEEK);
	public static final AnchoredDate END_OF_NEXT_WEEK = new AnchoredDate(Edge.End, AnchoredPeriod.NEXT_WEEK);
	public static final AnchoredDate BEGIN_OF_LAST_WEEK = new AnchoredDate(Edge.Begin, AnchoredPeriod.LAST_WEEK);
	public static final AnchoredDate END_OF_LAST_WEEK = new AnchoredDate(Edge.End, AnchoredPeriod.LAST_WEEK);

	public static final AnchoredDate BEGIN_OF_THIS_MONTH = new AnchoredDate(Edge.Begin, AnchoredPeriod.THIS_MONTH);
	public static final AnchoredDate END_OF_THIS_MONTH = new AnchoredDate(Edge.End, AnchoredPeriod.THIS_MONTH);
	public static final AnchoredDate BEGIN_OF_NEXT_MONTH = new AnchoredDate(Edge.Begin, AnchoredPeriod.NEXT_MONTH);
	public static final AnchoredDate END_OF_NEXT_MONTH = new AnchoredDate(Edge.End, AnchoredPeriod.NEXT_MONTH);
	public static final AnchoredDate BEGIN_OF_LAST_MONTH = new AnchoredDate(Edge.Begin, AnchoredPeriod.LAST_MONTH);
	public static final AnchoredDate END_OF_LAST_MONTH = new AnchoredDate(Edge.End, AnchoredPeriod.LAST_MONTH);

	public static final AnchoredDate BEGIN_OF_THIS_YEAR = new AnchoredDate(Edge.Begin, AnchoredPeriod.THIS_YEAR);
	public static final AnchoredDate END_OF_THIS_YEAR = new AnchoredDate(Edge.End, AnchoredPeriod.THIS_YEAR);
	public static final AnchoredDate BEGIN_OF_NEXT_YEAR = new AnchoredDate(Edge.Begin, AnchoredPeriod.NEXT_YEAR);
	public static final AnchoredDate END_OF_NEXT_YEAR = new AnchoredDate(Edge.End, AnchoredPeriod.NEXT_YEAR);
	public static final AnchoredDate BEGIN_OF_LAST_YEAR = new AnchoredDate(Edge.Begin, AnchoredPeriod.LAST_YEAR);
	public static final AnchoredDate END_OF_LAST_YEAR = new AnchoredDate(Edge.End, AnchoredPeriod.LAST_YEAR);

	private final Edge edge;
	private final AnchoredPeriod period;

	/**
	 * @param edge which edge of the period; the end edge is the begin of the following unit, e.g. the end of today is midnight of tomorrow
	 * @param period the period
	 */
	public AnchoredDate(Edge edge, AnchoredPeriod period) {
		// Null arguments fall back to the begin of today. Edge and period are never null, which
		// hashCode, equals, toString and getDate rely on.
		this.edge = edge != null ? edge : Edge.Begin;
		this.period = period != null ? period : AnchoredPeriod.TODAY;
	}

	public Edge getEdge() {
		return edge;
	}

	public AnchoredPeriod getPeriod() {
		return period;
	}

	/**
	 * @param anchorDate the date the period is anchored to, null for now
	 * @param timezone the time zone of the period, null for the default one
	 * @return the date
	 */
	public Date getDate(Date anchorDate, TimeZone timezone) {
		// A null anchor means the moment of this call, so two calls with null can give different
		// dates around a day boundary.
		return edge.of(period, anchorDate != null ? anchorDate : new Date(), timezone);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal anchored dates have equal
		// hash codes.
		return edge.hashCode() * 31 + period.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof AnchoredDate) {
			AnchoredDate other = (AnchoredDate) obj;
			return edge.equals(other.getEdge()) && period.equals(other.getPeriod());
		}
		return false;
	}

	/**
	 * E.g. "Begin of today" or "End of next 2 weeks", which {@link #decode(String)} accepts.
	 */
	@Override
	public String toString() {
		// The period's text is lowered after "of", so the edge Begin with the period of today
		// gives "Begin of today".
		return edge + " of " + StringUtils.uncapitalize(period.toString());
	}

	/**
	 * Throws IllegalArgumentException, with the ParseException as its cause, for text that does
	 * not decode.
	 */
	public static AnchoredDate decode(String definition) {
		try {
			return new Decoder(definition).decode();
		} catch (ParseException ex) {
			// Turns the checked parse failure into an unchecked one.
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Decodes [at] [the] edge [of] period, e.g. "End of this week" or "at the begin of last month".
	 */
	public static class Decoder extends StringDecoder<AnchoredDate> {

		public Decoder(String definition) {
			super(definition);
		}

		public Decoder(StringDecoder<?> prefix) {
			super(prefix);
		}

		/**
		 * Every call comes before the period has been read, so running out of tokens here always
		 * means that the period is missing.
		 */
		private void nextToken() throws ParseException {
			if (!parser.hasMoreTokens()) {
				throw new ParseException("Could not decode '" + getDefinition() + "' into an anchored date: the period is missing", 0);
			}
			token = parser.nextToken();
		}

		@Override
		public AnchoredDate parse() throws ParseException {
			// Only the edge is required before the period. The words "at", "the" and "of" are
			// optional and matched ignoring case, so "At the End of this week" and "End this week"
			// decode alike.
			if (StringUtils.equalsIgnoreCase(token, "at")) {
				nextToken();
			}
			if (StringUtils.equalsIgnoreCase(token, "the")) {
				nextToken();
			}
			// A token that Edge.decode does not recognize fails here, before any period is read.
			Edge edge = Edge.decode(token);
			if (edge == null) {
				throw new ParseException("Could not decode '" + token + "' into the edge of an anchored date", 0);
			}
			nextToken();
			if (StringUtils.equalsIgnoreCase(token, "of")) {
				nextToken();
			}
			// The period is decoded from the remaining tokens through this decoder, starting at
			// the current token.
			AnchoredPeriod period = new AnchoredPeriod.Decoder(this).decode();
			return new AnchoredDate(edge, period);
		}
	}
}
