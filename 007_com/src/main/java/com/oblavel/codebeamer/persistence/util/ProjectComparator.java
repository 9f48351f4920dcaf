/*
 * Orders ProjectDto objects by one attribute chosen when the comparator is built. The constructor
 * turns a case-insensitive attribute name into an integer code held in compareBy, and compare
 * switches on that code to pick the getter and the comparison helper. Text attributes go through
 * NamedDto's case-insensitive string compare, and dates go through compareTo with nulls handled
 * inline. Comparing by name is the fallback, and the descending flag negates any non-zero result.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * The {@link Comparator} object to compare {@link ProjectDto} objects.
 */
public class ProjectComparator implements Comparator<ProjectDto> {
	/**
	 * The {@link ProjectDto} attributes to compare.
	 */
	private int compareBy;
	
	/**
	 * if <code>true</code> then the default (ascending) order is turned upside down to descending order.
	 */
	private boolean descending;
	
	/**
	 * Constructs a new ProjectComparator object to compare ascending by the default <code>name</code> attribute.
	 */
	public ProjectComparator() {
		
	}
	
	/**
	 * Constructs a new ProjectComparator object.
	 * 
	 * @param attribute the attribute name to compare.
	 * @param descending if <code>true</code> then reverse the natural order of the criteria.
	 */
	public ProjectComparator(String attribute, boolean descending) {
		// A blank or unrecognised attribute leaves compareBy at its default 0, which compare sends
		// to the default branch; for example both "Name" and "owner" end up comparing by name.
		if (StringUtils.isNotBlank(attribute)) {
			if (attribute.equalsIgnoreCase("name")) {
				this.compareBy = 0;
			} else if (attribute.equalsIgnoreCase("keyName")) {
				this.compareBy = 1;
			} else if (attribute.equalsIgnoreCase("category")) {
				this.compareBy = 2;
			} else if (attribute.equalsIgnoreCase("status")) {
				this.compareBy = 3;
			} else if (attribute.equalsIgnoreCase("natureLanguage")) {
				this.compareBy = 4;
			} else if (attribute.equalsIgnoreCase("developmentLanguage")) {
				this.compareBy = 5;
			} else if (attribute.equalsIgnoreCase("mountPoint")) {
				this.compareBy = 6;
			} else if (attribute.equalsIgnoreCase("virtualHost")) {
				this.compareBy = 8;
			} else if (attribute.equalsIgnoreCase("environment")) {
				this.compareBy = 10;
			} else if (attribute.equalsIgnoreCase("copyright")) {
				this.compareBy = 11;
			} else if (attribute.equalsIgnoreCase("createdAt")) {
				this.compareBy = 12;
			} else if (attribute.equalsIgnoreCase("createdBy")) {
				this.compareBy = 13;
			} else if (attribute.equalsIgnoreCase("startDate")) {
				this.compareBy = 14;
			} else if (attribute.equalsIgnoreCase("endDate")) {
				this.compareBy = 15;
			}

		}
		
		// The direction is stored whatever the attribute, so a blank attribute with descending
		// true sorts by name in reverse.
		this.descending = descending;
	}
	
	/**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(ProjectDto project1, ProjectDto project2) {
		// The same reference, including two nulls, counts as equal before any getter is called.
		if (project1 == project2) {
			return 0;
		}
		
		int result = 0;
		switch (compareBy) {
			case 1:
				result = NamedDto.compareStringIgnoreCase(project1.getKeyName(), project2.getKeyName());
				break;
			case 2:
				result = NamedDto.compareStringIgnoreCase(project1.getCategory(), project2.getCategory());
				break;
			case 3:
				result = NamedDto.compareStringIgnoreCase(project1.getStatus(), project2.getStatus());
				break;
			case 4:
				result = NamedDto.compareStringIgnoreCase(project1.getNatureLanguage(), project2.getNatureLanguage());
				break;
			case 5:
				result = NamedDto.compareStringIgnoreCase(project1.getDevelopmentLanguage(), project2.getDevelopmentLanguage());
				break;
			case 6:
				result = NamedDto.compareStringIgnoreCase(project1.getMountPoint(), project2.getMountPoint());
				break;
			case 8:
				result = NamedDto.compareStringIgnoreCase(project1.getVirtualHost(), project2.getVirtualHost());
				break;
			case 10:
				result = NamedDto.compareStringIgnoreCase(project1.getEnvironment(), project2.getEnvironment());
				break;
			case 11:
				result = NamedDto.compareStringIgnoreCase(project1.getCopyright(), project2.getCopyright());
				break;
			case 12:
				// When only project1 has a creation date the result is -1, so dated projects sort
				// before undated ones, and two undated projects are equal; the start and end date
				// cases use the same pattern.
				result = (project1.getCreatedAt() != null) ? (project2.getCreatedAt() != null ? project1.getCreatedAt().compareTo(project2.getCreatedAt()) : -1) : (project2.getCreatedAt() != null ? 1 : 0);
				break;
			case 13:
				// createdBy goes through the same name comparison as the default case, not through
				// a case-insensitive string compare.
				result = NamedDto.compareNames(project1.getCreatedBy(), project2.getCreatedBy());
				break;
			case 14:
				result = (project1.getStartDate() != null) ? (project2.getStartDate() != null ? project1.getStartDate().compareTo(project2.getStartDate()) : -1) : (project2.getStartDate() != null ? 1 : 0);
				break;
			case 15:
				result = (project1.getEndDate() != null) ? (project2.getEndDate() != null ? project1.getEndDate().compareTo(project2.getEndDate()) : -1) : (project2.getEndDate() != null ? 1 : 0);
				break;
			// Code 0, and any code without its own case, lands here and compares the projects
			// themselves by name.
			default:
				result = NamedDto.compareNames(project1, project2);
		}
		// Zero is not negated, so equal elements stay equal; for example a date result of -1
		// becomes 1 when descending, which moves undated projects ahead of dated ones.
		return descending && (result != 0) ? -result : result;
	}
}
