package com.oblavel.codebeamer.utils;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.util.StringUtils;

/**
 * An {@link AnchoredPeriod} with an optional offset anchor ({@link AnchoredDate}).
 *
 * When an offset is present, the anchor date is first resolved through the offset,
 * and the period edges are computed from the resulting date.
 */

public class TwiceAnchoredPeriod extends AnchoredPeriod {

	private AnchoredDate offset;

	public TwiceAnchoredPeriod(Anchor anchor, int size, CalendarUnit unit, AnchoredDate at) {
		super(anchor, size, unit);
		offset = at;
	}

	public TwiceAnchoredPeriod(AnchoredPeriod period, AnchoredDate at) {
		this(period.getAnchor(), period.getSize(), period.getUnit(), at);
	}

	public AnchoredDate getOffset() {
		return offset;
	}

	@Override
	public Date[] getEdges(Date anchorDate, TimeZone timezone) {
		// With an offset, the anchor date is first moved by the offset and the period edges are
		// computed from that result.
		return super.getEdges((offset != null) ? offset.getDate(anchorDate, timezone) : anchorDate, timezone);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof TwiceAnchoredPeriod) {
			TwiceAnchoredPeriod other = (TwiceAnchoredPeriod) obj;
			return super.equals(other)
					&& (offset == other.getOffset() || (offset != null && offset.equals(other.getOffset())));
		} else {
			// A plain AnchoredPeriod equals this only when no offset is set, matching the
			// no-offset case of getEdges.
			return (offset == null) ? super.equals(obj) : false;
		}
	}

	@Override
	public int hashCode() {
		// Without an offset, nothing is mixed in, so the hash matches the plain period.
		return super.hashCode() ^ ((offset != null) ? offset.hashCode() : 0);
	}

	@Override
	public String toString() {
		String period = super.toString();

		return (offset == null) ? period : period + " at the " + StringUtils.uncapitalize(offset.toString());
	}

	public static TwiceAnchoredPeriod decode(String definition) {

		try {
			// The cast holds because Decoder.parse always returns a TwiceAnchoredPeriod; a
			// ParseException becomes IllegalArgumentException.
			return (TwiceAnchoredPeriod) new Decoder(definition).decode();
		} catch (ParseException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public static class Decoder extends AnchoredPeriod.Decoder {

		public Decoder(String definition) {
			super(definition);
		}

		public Decoder(StringDecoder<?> prefix) {
			super(prefix);
		}

		@Override
		public TwiceAnchoredPeriod parse() throws ParseException {
			AnchoredPeriod period = super.parse();

			AnchoredDate at = null;
			// Any token left after the period is parsed as the offset date, sharing this decoder's
			// token stream.
			if (token != null) {
				at = new AnchoredDate.Decoder(this).parse();
			}
			return new TwiceAnchoredPeriod(period, at);
		}

	}

}
