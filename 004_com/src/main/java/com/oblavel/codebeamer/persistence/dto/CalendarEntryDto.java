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
 * Transfer object for one calendar day element, which may either be inside
 * a project scope or in the global scope. A calendar entry may have a specific
 * state, it may define one or many discontinuous hours during that day, and it
 * may have an optional name or description field.
 * <p>
 * If {@link #getValidFrom()} and/or {@link #getValidUntil()} are set, then
 * the element is only active when <code>validFrom</code> <= currentDate <= <code>validUntil</code>.
 * </p>
 *
 */
public class CalendarEntryDto extends ArtifactDto implements Day {
	
	/** type id value. */
	public static final Integer TYPE = 10;
	
	/** range separator for the name */
	public static final String RANGE_SEP = "...";
	
	/** hours separator */
	public static final String HOURS_SEP = " - Hours: ";
	
	/** date of this calendar entry. */
	private int date;
	
	/** list of work hour intervals for this day. */
	private List<Hours> hours;
	
	/** optional minimum date, which activates this element. Supposed to have YYYYMMDD format. */
	private Integer validFrom;
	
	/** optional maximum date, after which this element expires. Supposed to have YYYYMMDD format. */
	private Integer validUntil;
			
	/**
	 * Creates a  new calendar-day instance with default values.
	 */
	public CalendarEntryDto() {
	}
	
	/**
	 * Prefilled constructor for a calendar entry.
	 * 
	 * @param date day, for which this object is defined.
	 * @param state status of this calendar day.
	 * @param hours work hours list. Can be null.
	 * @param description descriptive title of this day entry. Can be null.
	 */
	public CalendarEntryDto(int date, int state, List<Hours> hours, String description) {
		// The date is set first because each setter rebuilds or uses the name.
		setDate(date);
		setState(state);
		setHours(hours);
		setDescription(description);
	}
	
	/**
	 * Generates a name from the internal fields. This default implementation
	 * is supposed to be used only by the calendar classes.
	 * 
	 * @return name connected to the calendar element.
	 */
	protected String buildName() {
		if (this.validFrom == null && this.validUntil == null) {
			// Without a validity range the name is just the date, e.g. 20240101; with one it
			// becomes e.g. "20240101[20240101...20241231]".
			return Integer.toString(getDate());
		} 
		
		StringBuilder buf = new StringBuilder(30);
		buf.append(getDate());
		
		buf.append('[');
		if (this.validFrom != null) {
			buf.append(this.validFrom);
		}
		buf.append(RANGE_SEP);
		if (this.validUntil != null) {
			buf.append(this.validUntil);
		}
		buf.append(']');
		
		return buf.toString();
	}
	
	/**
	 * Helper method, which replaces the internal name of this element with
	 * another formed dynamically.
	 */
	protected final void rebuildName() {
		super.setName(buildName());
	}

	/**
	 * Sets new name for this day. This implementation parses the date
	 * and the optional validity range out of the name. An unparsable
	 * validity range is ignored, an unparsable date throws a
	 * {@link NumberFormatException}.
	 * 
	 * @param name the new name 
	 */
	@Override
	public void setName(String name) {
		// reset all private elements
		this.date = 0;
		// All parsed fields are reset first, so a null or blank name leaves date 0 and no range.
		this.validFrom = this.validUntil = null;
		
		if (name != null && (name = name.trim()).length() > 0) {
			int from = name.indexOf('[');
			// A '[' at index 0 is not treated as a range, so the whole name is parsed as a date
			// and throws.
			if (from > 0) {
				int end = name.indexOf(']', from);
				// A missing ']' takes the range up to the end of the name.
				String valid = name.substring(from+1, end > from ? end : name.length()).trim();
				if (valid.length() > 0 && !valid.equals(RANGE_SEP)) {
					try {
						int split = valid.indexOf(RANGE_SEP);
						if (split == -1) {
							this.validFrom = Integer.valueOf(valid);
						} else {
							if (split > 0) {
								this.validFrom = Integer.valueOf(valid.substring(0, split).trim());
							}
							// The upper bound is read only when text follows the separator;
							// "2024..." sets only validFrom.
							if (split < valid.length() - RANGE_SEP.length()) {
								this.validUntil = Integer.valueOf(valid.substring(split + RANGE_SEP.length()).trim());
							}
						}
						
						// a bare year is expanded to its first or last day
						if (this.validFrom != null && this.validFrom.intValue() < 10000) {
							// Example: a bare year 2024 becomes 20240101, and as an upper bound
							// 2024 becomes 20241231.
							this.validFrom = new Integer(this.validFrom.intValue() * 10000 + 101);
						}
						if (this.validUntil != null && this.validUntil.intValue() < 10000) {
							this.validUntil = new Integer(this.validUntil.intValue() * 10000 + 1231);
						}
					} catch (NumberFormatException ex) {
						// ignore validity parse issues
					}
				}
				// Only the validity part is lenient; a bad date here throws and leaves the name
				// unchanged.
				this.date = Integer.parseInt(name.substring(0, from).trim());
			} else {
				this.date = Integer.parseInt(name);
			}
		}
		super.setName(buildName());
	}
	
	/**
	 * Changes the date for this day. Also changes the name
	 * of the element connected to this day.
	 * 
	 * @param theDate new date to set.
	 */
	public void setDate(int theDate) {
		this.date = theDate;
		rebuildName();
	}
	
	/**
	 * Get the day to which this entry refers.
	 * 
	 * @return date to which this day is connected.
	 */
	public int getDate() {
		return this.date;
	}
	
	/**
	 * Assigns the new day state. This method remaps
	 * the storage information to new numeric value.
	 * 
	 * @param state new workday state to set.
	 */
	public void setState(int state) {
		// State 0 is stored as null, and getState maps null back to 0.
		setGenericReferenceId(state == 0 ? null : Integer.valueOf(state));
	}
	
	/**
	 * Get the state of this day.
	 * 
	 * @return state of this day, or 0 if not set.
	 */
	public int getState() {
		Integer state = getGenericReferenceId();
		return state != null ? state.intValue() : 0;
	}
	
	/**
	 * Changes the current list of hours for this work day.
	 * The given list is sorted and stored as an unmodifiable list.
	 * 
	 * @param hours list of hours to set.
	 */
	public void setHours(List<Hours> hours) {
		if (hours == null || hours.isEmpty()) {
			// A null list stays null, while an empty list becomes the shared immutable empty list.
			this.hours = hours != null ? Collections.<Hours>emptyList() : null;
		} else {
			if (hours.size() > 1) {
				// The caller's list is sorted in place and then wrapped, not copied, so later
				// changes to it show through.
				Collections.sort(hours);
			}
			this.hours = Collections.unmodifiableList(hours);
		}
	}
	
	/**
	 * Get the list of hours for this work day.
	 * 
	 * @return list of hours intervals. May be null.
	 */
	public List<Hours> getHours() {
		return this.hours;
	}
	
	/**
	 * Set the textual definition of this entry, possibly including
	 * the work-hours string representation.
	 * 
	 * @param definition string definition to map to this object.
	 */
	public void setDefinition(String definition) {
		if (definition != null) {
			int hrsIdx = definition.lastIndexOf(HOURS_SEP);
			if (hrsIdx != -1) {
				// The new list is assigned to the field and then passed back through setHours, so
				// the field name refers to it here.
				this.hours = new ArrayList<Hours>(2);
				StringTokenizer parser = new StringTokenizer(definition.substring(hrsIdx + HOURS_SEP.length()), ";");
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						int split = token.indexOf(RANGE_SEP);
						// Tokens without a begin before "..." are skipped; non-numeric parts throw
						// NumberFormatException.
						if (split > 0) {
							this.hours.add(new Hours(Integer.parseInt(token.substring(0, split).trim()),
									Integer.parseInt(token.substring(split + RANGE_SEP.length()).trim())));
						}
					}
				}
				setHours(hours);
				// A definition that starts with the hours part leaves a null description.
				definition = hrsIdx > 0 ? definition.substring(0, hrsIdx) : null;
			}
		}
		setDescription(definition);
	}
	
	/**
	 * Get the full textual definition of this day.
	 * 
	 * @return full textual definition. May be null.
	 */
	public String getDefinition() {
		String def = getDescription();
		if (this.hours != null) {
			StringBuilder buf = new StringBuilder((def != null ? def.length() : 0) + HOURS_SEP.length()
					+ this.hours.size() * 16);
			if (def != null) {
				buf.append(def);
			}
			buf.append(HOURS_SEP);
			for (Hours hrs : this.hours) {
				// Each interval ends with ';', matching the tokens setDefinition splits on.
				buf.append(hrs.getBegin()).append(RANGE_SEP).append(hrs.getEnd()).append(';');
			}
			def = buf.toString();
		}
		return def;
	}
	
	/**
	 * Default activation time.
	 * 
	 * @param theDate date when this element becomes active. Values not above 0 clear it,
	 * values below 10000 are taken as a year.
	 */
	public void setValidFrom(Integer theDate) {
		if (theDate != null) {
			if (theDate.intValue() <= 0) {
				theDate = null;
			} else if (theDate.intValue() < 10000) {
				// Only values between 1 and 9999 are taken as years, e.g. 2024 becomes 20240101.
				theDate = new Integer(theDate.intValue() * 10000 + 101);
			}
		}
		this.validFrom = theDate;
		rebuildName();
	}
	
	/**
	 * Get the date when this element becomes active. 
	 * 
	 * @return time when this element becomes active.
	 */
	public Integer getValidFrom() {
		return this.validFrom;
	}
	
	/**
	 * Changes the time after which this date definition expires.
	 * 
	 * @param theDate date when this element expires. Values not above 0 clear it,
	 * values below 10000 are taken as a year.
	 */
	public void setValidUntil(Integer theDate) {
		if (theDate != null) {
			if (theDate.intValue() <= 0) {
				theDate = null;
			} else if (theDate.intValue() < 10000) {
				theDate = new Integer(theDate.intValue() * 10000 + 1231);
			}
		}
		this.validUntil = theDate;
		rebuildName();
	}
	
	/**
	 * Get the expiry date for this element.
	 * 
	 * @return time when the element expires. May be null.
	 */
	public Integer getValidUntil() {
		return this.validUntil;
	}
	
	/**
	 * Helper method, which renders a full textual representation
	 * of this calendar entry with given timezone and locale.
	 * 
	 * @param tz optional timezone. Used for rendering the work-time
	 * hours and dates.
	 * @param loc optional locale. Used for immediate text formatting.
	 * @return full textual representation of this day.
	 */
	public String toString(TimeZone tz, Locale loc) {
		return WorkTimeCalendar.toString(this, tz, loc);
	}
	
	/**
	 * Creates a human readable representation of this day with the
	 * default locale and time zone.
	 * 
	 * @return string representation of this day.
	 */
	@Override
	public String toString() {
		return WorkTimeCalendar.toString(this, TimeZone.getDefault(), Locale.getDefault());
	}
	
	/**
	 * Returns predefined weekdays in the internal representation of codebeamer.
	 * 
	 * @return a list of {@link CalendarEntryDto} which represents a week.
	 */
	public static List<CalendarEntryDto> getDefaultWeekdayPattern() {
		TimeZone tz = TimeZone.getDefault();
		List<CalendarEntryDto> weekdays = new ArrayList<CalendarEntryDto>(7);
		// All weekdays share one immutable hours list, built with the default time zone.
		List<Hours> defaultHours = Collections.singletonList(new Hours("8:00", "18:00", tz));
		// Weekdays 2 to 6 follow java.util.Calendar numbering, Monday to Friday; state 1 marks
		// workdays and 2 marks the weekend.
		for (int weekday = 2; weekday <= 6; weekday++) {
			weekdays.add(new CalendarEntryDto(weekday, 1, defaultHours, null));
		}
		// Weekend.
		weekdays.add(new CalendarEntryDto(7, 2, null, null)); // Saturday.
		weekdays.add(new CalendarEntryDto(1, 2, null, null)); // Sunday.
		return weekdays;
	}

}
