package com.oblavel.codebeamer.wiki.plugins.dataset.producer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Base of the data set producers: holds the user, the project and the plugin parameters; the
 * period of the data is given by the "startDate" and "endDate" parameters (yyyy-MM-dd, none: open).
 */
public abstract class AbstractWikiDataSetProducer {

	/**
	 * Pattern used both to parse the date parameters and in the error message, so changing it
	 * changes both.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private UserDto user;
	private ProjectDto project;
	private Map<String, String> params;

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public Date getStartDate() {
		return getDateParameter("startDate");
	}

	public Date getEndDate() {
		return getDateParameter("endDate");
	}

	/**
	 * Missing params, a missing key or a blank value give null, which leaves that end of the
	 * period open. Any other value must parse, or an IllegalArgumentException is thrown with the
	 * ParseException as its cause.
	 */
	private Date getDateParameter(String name) {
		String value = params != null ? params.get(name) : null;
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			// A new format is made on each call because SimpleDateFormat is not thread-safe. The
			// result is midnight in the default time zone.
			return new SimpleDateFormat(DATE_FORMAT).parse(value.trim());
		} catch (ParseException ex) {
			throw new IllegalArgumentException("Parameter '" + name + "' must be a date as " + DATE_FORMAT + ": " + value, ex);
		}
	}
}
