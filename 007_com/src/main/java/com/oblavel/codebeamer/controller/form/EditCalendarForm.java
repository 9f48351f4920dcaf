/*
 * Backs a calendar editor with project and directory ids, the selected entry ids, and two indexed
 * lists of rows, one for weekdays and one for holidays, each row wrapping a CalendarEntryDto. Rows
 * are filled from a CalendarEntryDecorator through setEntry. They are written back with getEntry,
 * which copies the row's text fields into a decorator and returns the wrapped DTO. Because both
 * lists grow on demand, request binding to an index such as weekday[3].hours creates any missing
 * rows first.
 */
package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.ui.view.table.CalendarEntryDecorator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.list.LazyList;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class EditCalendarForm {
	private Integer proj_id;
	private Integer dir_id;
	private String[] entry_id;

	private int addMoreCounter = 0;

	// 7 weekdays
	private List<Weekday> weekday = LazyList.decorate(new ArrayList<Weekday>(7), new Factory() {
		public Object create() {
			return new Weekday(new CalendarEntryDto());
		}
	});

	// 10 holidays
	private List<Holiday> holiday = LazyList.decorate(new ArrayList<Holiday>(10), new Factory() {
		public Object create() {
			return new Holiday(new CalendarEntryDto());
		}
	});;

	public Integer getProj_id() {
		return proj_id;
	}

	public void setProj_id(Integer proj_id) {
		this.proj_id = proj_id;
	}

	public Integer getDir_id() {
		return dir_id;
	}

	public void setDir_id(Integer dir_id) {
		this.dir_id = dir_id;
	}

	public String[] getEntry_id() {
		return entry_id;
	}

	public void setEntry_id(String[] entry_id) {
		this.entry_id = entry_id;
	}

	public List<Weekday> getWeekday() {
		return weekday;
	}

	public void setWeekday(List<Weekday> weekday) {
		this.weekday = weekday;
	}

	public List<Holiday> getHoliday() {
		return holiday;
	}

	public void setHoliday(List<Holiday> holiday) {
		this.holiday = holiday;
	}

	public static class Weekday {
		protected CalendarEntryDto entry;

		private String hours;
		private String validFrom;
		private String validUntil;
		private boolean disabled = false;;

		/**
		 * Keeps the given DTO and leaves hours and the validity strings null and disabled false.
		 */
		public Weekday(CalendarEntryDto entry) {
			this.entry = entry;
		}

		public Weekday(CalendarEntryDecorator entry) {
			setEntry(entry);
		}

		public void setEntry(CalendarEntryDecorator entry) {
			this.entry = entry.getEntry();
			this.hours = entry.getHours();
			this.validFrom = entry.getValidFrom();
			this.validUntil = entry.getValidUntil();
			this.disabled = entry.getDisabled();
		}

		/**
		 * Reverse of setEntry: pushes this row's entry, hours, validity range and disabled flag
		 * into the caller's decorator, then returns the same DTO instance this row wraps.
		 */
		public CalendarEntryDto getEntry(CalendarEntryDecorator entryDecorator) throws IllegalArgumentException {
			entryDecorator.setEntry(this.entry);
			entryDecorator.setHours(this.hours);
			entryDecorator.setValidFrom(this.validFrom);
			entryDecorator.setValidUntil(this.validUntil);
			entryDecorator.setDisabled(this.disabled);

			return this.entry;
		}

		public int getDay() {
			return this.entry.getDate();
		}

		public void setDay(int day) {
			this.entry.setDate(day);
		}

		/**
		 * Only state 1 counts as a workday, and setWorkday writes 1 for true and 2 for false.
		 */
		public boolean isWorkday() {
			return this.entry.getState() == 1;
		}

		public void setWorkday(boolean isWorkday) {
			this.entry.setState(isWorkday ? 1 : 2);
		}

		public String getHours() {
			return this.hours;
		}

		public void setHours(String hours) {
			this.hours = hours;
		}

		public String getValidFrom() {
			return this.validFrom;
		}

		public void setValidFrom(String validFrom) {
			this.validFrom = validFrom;
		}

		public String getValidUntil() {
			return this.validUntil;
		}

		public void setValidUntil(String validUntil) {
			this.validUntil = validUntil;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	}

	public static class Holiday extends Weekday {

		private String date;

		public Holiday(CalendarEntryDto entry) {
			super(entry);
		}

		public Holiday(CalendarEntryDecorator entry) {
			super(entry);
		}

		@Override
		public void setEntry(CalendarEntryDecorator entryDecorator) {
			this.date = entryDecorator.getDate();
			super.setEntry(entryDecorator);
		}

		@Override
		public CalendarEntryDto getEntry(CalendarEntryDecorator entryDecorator) throws IllegalArgumentException {
			// The decorator gets this row's entry before its date is set; the super call then sets
			// the entry again and copies hours, validity and disabled.
			entryDecorator.setEntry(this.entry);
			entryDecorator.setDate(this.date);
			return super.getEntry(entryDecorator);
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		/**
		 * Unlike isWorkday, this passes the raw state value through in both directions.
		 */
		public int getState() {
			return this.entry.getState();
		}

		public void setState(int isWorkFree) {
			this.entry.setState(isWorkFree);
		}

		public String getDescription() {
			return this.entry.getDescription();
		}

		public void setDescription(String description) {
			this.entry.setDescription(description);
		}
	}


	public int getAddMoreCounter() {
		return addMoreCounter;
	}


	public void setAddMoreCounter(int addMoreCounter) {
		this.addMoreCounter = addMoreCounter;
	}

	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
