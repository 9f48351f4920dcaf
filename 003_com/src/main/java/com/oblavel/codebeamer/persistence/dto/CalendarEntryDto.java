package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar.Day;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar.Hours;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * Simple class needed to represent one `day' information in the calendar.   
 *
 */
@SuppressWarnings("serial")
public class CalendarEntryDto extends ArtifactDto implements Day {

	public static final Integer TYPE = Integer.valueOf(10);
	public static final String RANGE_SEP = "...";
	public static final String HOURS_SEP = " - Hours: ";

	private int  date;
	private List<Hours> hours;

	private Integer validFrom;
	private Integer validUntil;

	
	/**
	 * Constructs an uninitialized instance.
	 */
	public CalendarEntryDto() {
		super();
	}

	/**
	 * Constructs a fully-initialized calendar entry instance.   
	 * @param theDay is the YYYYMMDD representation of this calendar entry, not null
	 * @param theState is the state of the defined day
	 * @param theHours are the list of Hours if day is either OT or exception
	 * @param theDesc describes the date if is exceptional / OT day
	 */
	public CalendarEntryDto(int theDay, int theState, List<Hours> theHours, String theDesc) {
		super();
		setDate( theDay );
		setState( theState );
		setHours( theHours );
		setDescription( theDesc );
	}

	/**
	 * Builds the artifact name source, the date with range eventually specialized.
	 */
	protected String buildName() {
		// With no range the name is just the date, e.g. 20240501; otherwise e.g.
		// 20240501[20240101...20241231], with empty sides kept.
		if (validFrom == null && validUntil == null) {
			return Integer.toString( getDate() );
		}
		final StringBuilder buf = new StringBuilder( 30 );
		buf.append( getDate() ).append('[');
		if (validFrom != null) buf.append( validFrom );
		buf.append( RANGE_SEP );
		if (validUntil != null) buf.append( validUntil );
		buf.append(']');
		return buf.toString();
	}

	/**
	 * Rebuilds the overriding name property.
	 */
	protected final void rebuildName() {
		super.setName( buildName() );
	}

	/**
	 * Overrides the name of an artifact which must contain at least the date of the event.
	 * @param name with format of: YYYYMMDD[YYYYMMDD...YYYYMMDD]. 
	 */
	public void setName(String name) {
		// All parsed state is reset first, so a null or blank name leaves date 0 and no range.
		this.date = 0;
		this.validFrom = this.validUntil = null;
		if (name != null && (name = name.trim()).length() > 0) {
			int from = name.indexOf('[');
			if (from > 0) {
				int end = name.indexOf(']', from);
				// A missing closing bracket is tolerated by taking the rest of the name as the
				// range.
				String valid = name.substring( from+1, (end > from ? end : name.length()) ).trim();
				if (valid.length() == 0 || valid.equals( RANGE_SEP )) {
					; // This was in range, but nothing about it; so fall back!
				} else try {
					int split = valid.indexOf( RANGE_SEP );
					if (split == -1) {
						validFrom = Integer.valueOf( valid );
					} else {
						if (split > 0) validFrom = Integer.valueOf( valid.substring(0,split).trim() );
						if (split < (valid.length() - RANGE_SEP.length())) {
							validUntil = Integer.valueOf( valid.substring( split + RANGE_SEP.length() ).trim() );
						}
					}
					// A four-digit year widens to a full date: 2024 as start becomes 20240101, as
					// end 20241231.
					if (validFrom != null && validFrom.intValue() < 10000)  validFrom = Integer.valueOf( validFrom.intValue() * 10000 + 101 );
					if (validUntil != null && validUntil.intValue() < 10000) validUntil = Integer.valueOf( validUntil.intValue() * 10000 + 1231 );
				} catch (NumberFormatException ex) { /* Unparsable range values are ignored */ }
				// Unlike the range, an unparsable date throws NumberFormatException to the caller.
				this.date = Integer.parseInt( name.substring(0,from).trim() );
			} else {
				this.date = Integer.parseInt( name );
			}
		}
		// The stored name is rebuilt, so it is normalized, e.g. widened years appear as full
		// dates.
		super.setName ( buildName() );
	}

	/**
	 * Sets the main date information according the YYYYMMDD pattern.
	 */
	public void setDate(int theDate) {
		this.date = theDate;
		rebuildName();
	}

	/**
	 * Returns the YYYYMMDD pattern date.
	 */
	public int getDate() {
		return this.date;
	}
	
	/**
	 * Sets the state property of the entity.
	 */
	public void setState(int state) {
		// State 0 is stored as a null reference, and getState maps null back to 0.
		setGenericReferenceId( (state == 0) ? null : Integer.valueOf(state) );
	}

	/**
	 * Returns the state as an int (null mapped to 0).
	 */
	public int getState() {
		Integer state = getGenericReferenceId();
		return (state != null ? state.intValue() : 0);
	}

	/**
	 * Sets the reported hours if any - sorts the given List if needed and makes it immutable.
	 */
	public void setHours(List<Hours> hours) {
		if (hours != null && !hours.isEmpty()) {
			// The caller's list is sorted in place before being wrapped read-only.
			if (hours.size() > 1) Collections.sort( hours );
			this.hours = Collections.unmodifiableList( hours );
		} else {
			// Null stays null while an empty list becomes the shared empty list, so getDefinition
			// can still tell them apart.
			this.hours = (hours != null ? Collections.<Hours>emptyList() : null); 
		}
	}

	/**
	 * Returns the report hours associated with the day instance or null.
	 */
	public List<Hours> getHours() {
		return this.hours;
	}

	/**
	 * Sets format specific input for this calendar entry.
	 */
	public void setDefinition(final String definition) {
		String def = definition;
		if (def != null) {
			// The last separator is used, so the description itself may contain the separator
			// text.
			final int hrsIdx = def.lastIndexOf(HOURS_SEP);
			if (hrsIdx != -1) {
				hours = new ArrayList<Hours>(2);
				final StringTokenizer parser = new StringTokenizer(def.substring(hrsIdx + HOURS_SEP.length()), ";");
				while (parser.hasMoreTokens()) {
					final String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						final int split = token.indexOf(RANGE_SEP);
						// Tokens without a "begin...end" form are skipped; non-numeric parts throw
						// NumberFormatException.
						if (split > 0) {
							hours.add(new Hours(Integer.parseInt(token.substring(0, split).trim()),
									Integer.parseInt(token.substring(split + RANGE_SEP.length()).trim())));
						}
					}
				}
				setHours(hours);
				// A definition starting with the separator leaves no description.
				def = hrsIdx > 0 ? def.substring(0, hrsIdx) : null;
			}
		}
		setDescription(def);
	}

	/**
	 * Returns this calendar entry as parsable string.
	 */
	public String getDefinition() {
		String def = getDescription();
		if (hours != null) {
			final StringBuilder buf = new StringBuilder(
					(def != null ? def.length() : 0) + HOURS_SEP.length() + hours.size() * 16);
			if (def != null) {
				buf.append(def);
			}
			buf.append(HOURS_SEP);
			for (final Hours hrs : hours) {
				// Output is the parsable form, e.g. " - Hours: 800...1200;1300...1700;", which
				// setDefinition reads back.
				buf.append(hrs.getBegin()).append(RANGE_SEP).append(hrs.getEnd()).append(';');
			}
			def = buf.toString();
		}
		return def;
	}

	/**
	 * Sets the starting date of the valid range and rebuilds the name.
	 * @param theDate is the YYYYMMDD representation of the starting date of this range, `null' disables this date
	 */
	public void setValidFrom(Integer theDate) {
		if (theDate != null) {
			// Zero or negative disables the start date; a four-digit year becomes January 1 of
			// that year.
			if (theDate.intValue() <= 0) {
				theDate = null; 
			} else if (theDate.intValue() < 10000) {
				theDate = Integer.valueOf( theDate.intValue() * 10000 + 101 );
			}
		}
		this.validFrom = theDate; 
		rebuildName();
	}

	/**
	 * Returns the valid-from date YYYYMMDD pattern.
	 */
	public Integer getValidFrom() {
		return this.validFrom;
	}

	/**
	 * Sets the ending date of the valid range and rebuilds the name.
	 * @param theDate is the YYYYMMDD representation of the ending date of this range, `null' disables this date
	 */
	public void setValidUntil(Integer theDate) {
		if (theDate != null) {
			// Zero or negative disables the end date; a four-digit year becomes December 31 of
			// that year.
			if (theDate.intValue() <= 0) {
				theDate = null; 
			} else if (theDate.intValue() < 10000) {
				theDate = Integer.valueOf( theDate.intValue() * 10000 + 1231 );
			}
		}
		this.validUntil = theDate;
		rebuildName();
	}

	/**
	 * Returns the valid-until date YYYYMMDD pattern.
	 */
	public Integer getValidUntil() {
		return this.validUntil;
	}

	/**
	 * Returns the information string with the given TZ and Locale.
	 */
	public String toString(TimeZone tz, Locale loc) {
		return WorkTimeCalendar.toString( this, tz, loc );
	}

	/**
	 * Returns the information string in the default TZ and Locale.
	 */
	public String toString() {
		return WorkTimeCalendar.toString( this, TimeZone.getDefault(), Locale.getDefault() );
	}
}
